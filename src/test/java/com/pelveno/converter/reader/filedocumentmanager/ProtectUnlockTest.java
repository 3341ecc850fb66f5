/*
 * Checks the password flows of ProtectPDFActivity and UnlockPDFActivity. Both are answered through
 * the same dialog, found by its title "Input password". Protecting must ask again after an empty
 * password, then save a copy that iText opens only with the typed password, and let the user open
 * that copy in PdfViewActivity. An upload reply other than "true" must make protecting fail.
 * Unlocking must refuse a wrong password with a toast and no saved file, and after the same file
 * is picked again, it must give an unencrypted copy. enter waits for the dialog before typing, so
 * each call answers whichever password dialog is the latest one showing.
 */
package com.pelveno.converter.reader.filedocumentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.pelveno.converter.reader.filedocumentmanager.activities.DownloadActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.DownloadZipActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PdfViewActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.ProtectPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.UnlockPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class ProtectUnlockTest extends AppTestCase {

    @Test
    public void protectSavesAPdfThatNeedsThePassword() throws Exception {
        ProtectPDFActivity protecting = pick(start(ProtectPDFActivity.class), pdf("report.pdf", "page"), ProtectPDFActivity.class);
        AlertDialog empty = enter("");
        // A new dialog object, not the one just answered, shows that the empty password was
        // refused and asked for again.
        assertNotSame(empty, passwordDialog());
        // Characters such as &, #, + and a space must survive the round trip, because the saved
        // file below opens only with these exact bytes.
        enter("s3cret&#+ %");
        DownloadZipActivity done = next(protecting, DownloadZipActivity.class);
        File out = download(done, "Protect_report.pdf");
        // The folder named by the zipPath extra must be empty once the save is done.
        assertEquals(0, new File(done.getIntent().getStringExtra("zipPath")).list().length);
        try {
            // Opening without a password must throw BadPasswordException; reaching fail means the
            // file was saved unprotected.
            new PdfReader(out.toString());
            fail("opened without the password");
        } catch (BadPasswordException expected) {
        }
        PdfReader reader = new PdfReader(out.toString(), "s3cret&#+ %".getBytes());
        assertEquals(1, reader.getNumberOfPages());
        reader.close();
        // The open_book button must start PdfViewActivity on the saved copy.
        tap(done, R.id.open_book);
        assertEquals(PdfViewActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void protectFailsOnAnUploadReplyOtherThanTrue() throws Exception {
        // Set before the pick, so this flow's upload reply is "false" instead of "true".
        convertersAnswer("false");
        failed(pick(start(ProtectPDFActivity.class), pdf("memo.pdf", "page"), ProtectPDFActivity.class));
    }

    @Test
    public void unlockNeedsTheRightPassword() throws Exception {
        File locked = pdf("locked.pdf", "page");
        // Encrypts the file in place. The file is read fully into memory first, because the
        // FileOutputStream empties the same path as soon as it opens.
        PdfStamper stamper = new PdfStamper(new PdfReader(Files.readAllBytes(locked.toPath())), new FileOutputStream(locked));
        // The user password is "pw" and the owner password is "owner", with AES-128; the unlock
        // below must be given "pw".
        stamper.setEncryption("pw".getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        stamper.close();

        UnlockPDFActivity unlocking = pick(start(UnlockPDFActivity.class), locked, UnlockPDFActivity.class);
        enter("wrong");
        waitUntil("a failure message", () -> "Fail: wrong password".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password must start no activity and leave no Unlock_ copy in MY_DIR.
        assertNull(shadowOf(unlocking).peekNextStartedActivity());
        assertFalse(new File(Constants.MY_DIR, "Unlock_locked.pdf").exists());

        // Picks the same locked file again on the same activity before the second try.
        unlocking = pick(unlocking, locked, UnlockPDFActivity.class);
        enter("pw");
        PdfReader reader = new PdfReader(download(next(unlocking, DownloadActivity.class), "Unlock_locked.pdf").toString());
        assertFalse(reader.isEncrypted());
        reader.close();
    }

    /**
     * Waits until the latest alert dialog is showing with the title "Input password", then returns
     * it; the title check stops other dialogs from matching.
     */
    private AlertDialog passwordDialog() {
        waitUntil("the password dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && "Input password".equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Types the password into the dialog's view, which must be the EditText itself, then presses
     * the positive button. The dialog is returned so callers can compare it with the next one.
     */
    private AlertDialog enter(String password) {
        AlertDialog d = passwordDialog();
        ((EditText) shadowOf(d).getView()).setText(password);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }
}
