/*
 * Tests the compress, merge and rotate tools, which each finish on DownloadLocalActivity. Each
 * test builds PDFs, picks them in the tool and waits for the done screen. It then reads the
 * written file from Constants.MY_DIR to check pages, size or rotation, and checks the screen's
 * caption and the recent-file entry. pages reads every page's text through Http.pageTexts and
 * trims it, so expected pages are plain strings. multiPicker opens the merge tool's multi-file
 * picker and waits for its list.
 */
package com.pelveno.converter.reader.filedocumentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelveno.converter.reader.filedocumentmanager.activities.CompressPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.DownloadLocalActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.FileExploreMultiActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.MergePDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PDFFilesListArrangeActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PdfViewActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.RotatePDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.adapter.FileListArrangeAdapter;
import com.pelveno.converter.reader.filedocumentmanager.adapter.SwipeAndDragHelper;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.Http;

public class LocalToolsTest extends AppTestCase {

    @Test
    public void compressWritesASmallerCopyWithThePagesAndOpensIt() throws Exception {
        // Each page text is a phrase repeated eight times; trim drops the trailing space that
        // repeat leaves.
        String[] texts = {"first page ".repeat(8).trim(), "second page ".repeat(8).trim(), "third page ".repeat(8).trim()};
        File src = pdf("report.pdf", texts);
        CompressPDFActivity working = pick(start(CompressPDFActivity.class), src, CompressPDFActivity.class);
        DownloadLocalActivity done = next(working, DownloadLocalActivity.class);
        File out = new File(Constants.MY_DIR, "Compress_report.pdf");
        assertEquals(Arrays.asList(texts), pages(out));
        // If the check fails, the message shows both sizes, for example "1843 < 1790".
        assertTrue(out.length() + " < " + src.length(), out.length() < src.length());
        // The expected caption is built with the same Utility.getFileSize formatting the screen
        // uses, so the test does not depend on the unit chosen.
        assertEquals("Reduce " + Utility.getFileSize(src) + " To " + Utility.getFileSize(out), text(done, R.id.file_size_tv));
        assertEquals(out.toString(), SharedPreferencesUtil.getRecentFile(done));
        tap(done, R.id.open_book);
        Intent open = shadowOf(done).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), open.getComponent().getClassName());
        // The viewer receives the output file as the data URI's path.
        assertEquals(out.toString(), open.getData().getPath());

        // Turned within the two seconds before the open prompt: the prompt shows once, from the new screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // This builds a second done screen from the same intent; setup takes it through create,
        // start and resume.
        ActivityController<DownloadLocalActivity> turned = Robolectric.buildActivity(DownloadLocalActivity.class, done.getIntent()).setup();
        // The count already shown is taken as a baseline, so dialogs from the earlier screen are
        // not counted.
        int shown = ShadowDialog.getShownDialogs().size();
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Exactly one more dialog appears: the prompt from the destroyed instance must not show
        // alongside the one from the recreated screen.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void mergeJoinsThePagesInTheArrangedOrder() throws Exception {
        // The last-modified times order the files a (newest), then b (one minute older), then c
        // (two minutes older).
        long now = System.currentTimeMillis();
        pdf("a.pdf", "A").setLastModified(now);
        pdf("b.pdf", "B1", "B2").setLastModified(now - 60_000);
        pdf("c.pdf", "C").setLastModified(now - 120_000);
        FileExploreMultiActivity picker = multiPicker();
        ListView list = picker.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only the three test files are checked; any other PDFs in the folder stay unselected.
            if (((TextView) row.findViewById(R.id.filename)).getText().toString().matches("[abc]\\.pdf"))
                row.findViewById(R.id.checkbox).performClick();
        }
        tap(picker, R.id.ok_ft);

        PDFFilesListArrangeActivity arrange = next(picker, PDFFilesListArrangeActivity.class);
        RecyclerView rows = arrange.findViewById(R.id.recyclerview);
        // onMove is called directly instead of dragging. It moves the row rather than swapping it:
        // the arranged list starts a, b, c, and moving position 2 to 0 gives c, a, b, hence pages
        // C, A, B1, B2.
        new SwipeAndDragHelper((FileListArrangeAdapter) rows.getAdapter())
                .onMove(rows, rows.findViewHolderForAdapterPosition(2), rows.findViewHolderForAdapterPosition(0));
        tap(arrange, R.id.ok_ft);

        DownloadLocalActivity done = next(next(arrange, MergePDFActivity.class), DownloadLocalActivity.class);
        // The output is named after the first file in the arranged order, so c.pdf gives
        // Merged_c.pdf.
        File out = new File(Constants.MY_DIR, "Merged_c.pdf");
        assertEquals(Arrays.asList("C", "A", "B1", "B2"), pages(out));
        // 4 pages = 1 from c, 1 from a and 2 from b.
        assertEquals("Merge files with total 4 pages", text(done, R.id.file_size_tv));
        assertEquals(out.toString(), SharedPreferencesUtil.getRecentFile(done));
    }

    @Test
    public void mergeWantsTwoFiles() throws Exception {
        pdf("only.pdf", "one");
        FileExploreMultiActivity picker = multiPicker();
        ListView list = picker.findViewById(R.id.list_view);
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox).performClick();
        tap(picker, R.id.ok_ft);
        // A single file is refused with a toast and no next screen is started.
        assertEquals("Select two files !!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void rotateTurnsEveryPageByTheChosenAngle() throws Exception {
        File src = pdf("scan.pdf", "one", "two");
        RotatePDFActivity working = pick(start(RotatePDFActivity.class), src, RotatePDFActivity.class);
        // Item 0 of the angle dialog rotates 90° to the right, as the caption below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        DownloadLocalActivity done = next(working, DownloadLocalActivity.class);
        File out = new File(Constants.MY_DIR, "Rotate_scan.pdf");
        try (PDDocument doc = Loader.loadPDF(out)) {
            assertEquals(2, doc.getNumberOfPages());
            // Every page carries the same rotation, not only the first.
            for (PDPage page : doc.getPages()) assertEquals(90, page.getRotation());
        }
        assertEquals("Rotate file to right with 90\u00b0", text(done, R.id.file_size_tv));
        assertEquals(out.toString(), SharedPreferencesUtil.getRecentFile(done));
    }

    private FileExploreMultiActivity multiPicker() {
        MergePDFActivity merge = start(MergePDFActivity.class);
        tap(merge, R.id.plus_tv);
        FileExploreMultiActivity picker = next(merge, FileExploreMultiActivity.class);
        waitUntil("the file list", () -> ((ListView) picker.findViewById(R.id.list_view)).getAdapter() != null);
        return picker;
    }

    /**
     * Page texts are trimmed, so trailing whitespace from extraction does not affect comparisons.
     */
    private static List<String> pages(File file) throws Exception {
        return Http.pageTexts(Files.readAllBytes(file.toPath())).stream().map(String::trim).collect(Collectors.toList());
    }
}
