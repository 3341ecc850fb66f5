/*
 * Exercises the PDF viewer, the reader list and the ink editor through their activities. The
 * viewer, opened from a plain path whose name holds '#' and '%', must show the whole name and the
 * page counter, and draw a new page when the slider moves. The reader must list the folder's PDFs
 * newest first with portrait thumbnails and open the tapped row. The editor must save nothing when
 * nothing is drawn, and otherwise save strokes as Ink annotations on an Edit_ copy, leave the
 * source untouched and number later copies. It must also map a stroke on a rotated page back to
 * page coordinates. draw makes one horizontal stroke and presses Save; ink reads back the single
 * annotation of a page.
 */
package com.pelveno.converter.reader.filedocumentmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelveno.converter.reader.filedocumentmanager.activities.EditPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.EditingActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.MainMenuActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PdfViewActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.ReaderPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;
import com.pelveno.converter.reader.filedocumentmanager.utility.Utility;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ViewerTest extends AppTestCase {

    @Test
    public void viewerOpensAPlainPathWithHashAtFirstPageAndTheSliderGoesToTheLast() throws Exception {
        // Uri.parse puts everything after '#' into the fragment, so the full name in the toolbar
        // shows that the viewer does not rely only on the URI's path.
        File doc = pdf("Memo #3 100%.pdf", "one", "two", "three");
        PdfViewActivity viewer = start(PdfViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(doc.toString()), app, PdfViewActivity.class));
        assertEquals("Memo #3 100%.pdf", ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("1 / 3", text(viewer, R.id.page_no));
        // The page image is expected to be the container's first child.
        ImageView page = (ImageView) ((FrameLayout) viewer.findViewById(R.id.pdfContainer)).getChildAt(0);
        waitUntil("the first page drawn", () -> page.getDrawable() != null);
        // The first drawable is kept so the test can tell when the page image has been replaced.
        Object first = page.getDrawable();

        SeekBar slider = viewer.findViewById(R.id.seekbar);
        // Moving to the slider's maximum must switch the counter to 3 / 3 at once, while the new
        // drawing is waited for.
        slider.setProgress(slider.getMax());
        assertEquals("3 / 3", text(viewer, R.id.page_no));
        waitUntil("the last page drawn", () -> page.getDrawable() != first);
    }

    @Test
    public void readerListsPdfsNewestFirstWithThumbnailsAndOpensTheTappedOne() throws Exception {
        ArrayList<File> left = new ArrayList<>(); // by other tests: storage outlives a test
        // Removes the pdf files found under PARENT_DIR, so the list count of 2 below holds.
        Utility.loadFileList(Constants.PARENT_DIR, left, "pdf");
        for (File f : left) f.delete();
        File older = pdf("older.pdf", "old");
        File newer = pdf("newer.pdf", "new", "two");
        // older is set one minute before newer, so the order does not depend on how quickly the
        // two files were written.
        older.setLastModified(newer.lastModified() - 60_000);
        MainMenuActivity menu = start(MainMenuActivity.class);
        tap(menu, R.id.reader_tv);
        ReaderPDFActivity reader = next(menu, ReaderPDFActivity.class);
        ListView list = reader.findViewById(R.id.list_view);
        waitUntil("the PDF list", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Each row is built straight from the adapter, with no recycled view, for index 0 and
            // then index 1.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(i == 0 ? "newer.pdf" : "older.pdf", ((TextView) row.findViewById(R.id.filename)).getText().toString());
            Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.file_icon)).getDrawable()).getBitmap();
            assertTrue(thumb.getHeight() > thumb.getWidth()); // the portrait page, not the square pdf icon
        }
        // Tapping row 1, older.pdf, must open that single-page file.
        list.getAdapter().getView(1, null, list).findViewById(R.id.row_file_rl).performClick();
        PdfViewActivity viewer = next(reader, PdfViewActivity.class);
        assertEquals("1 / 1", text(viewer, R.id.page_no));
        assertEquals("older.pdf", viewer.getTitle().toString());
    }

    @Test
    public void editorSavesStrokesAsInkOnACopyAndNothingWhenNothingIsDrawn() throws Exception {
        File doc = pdf("draw.pdf", "one", "two");
        byte[] original = Files.readAllBytes(doc.toPath());
        // Picking a file from EditPDFActivity must lead to EditingActivity.
        EditingActivity editor = pick(start(EditPDFActivity.class), doc, EditingActivity.class);
        Menu menu = ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu();
        // In these tests the menu item with id Menu.FIRST acts as Save. Pressed before any stroke,
        // it must show a toast and write no copy.
        menu.performIdentifierAction(Menu.FIRST, 0);
        idle();
        assertEquals("Nothing drawn to save", ShadowToast.getTextOfLatestToast());
        File copy = new File(Constants.MY_DIR, "Edit_draw.pdf");
        assertFalse(copy.exists());

        SeekBar slider = editor.findViewById(R.id.seekbar);
        // Progress 1 shows page 2, so the stroke lands on page index 1 and page 0 must stay
        // without annotations.
        slider.setProgress(1);
        // A stroke from the middle of the drawn page, 20 screen pixels to the right.
        draw(editor, 2, 2);
        waitUntil("the copy saved", () -> ShadowToast.getTextOfLatestToast().startsWith("Saved to"));
        assertEquals("Saved to " + copy, ShadowToast.getTextOfLatestToast());
        // The saved copy also becomes the recent file.
        assertEquals(copy.toString(), SharedPreferencesUtil.getRecentFile(editor));
        try (PDDocument saved = Loader.loadPDF(copy)) {
            assertTrue(saved.getPage(0).getAnnotations().isEmpty());
            float[][] stroke = ink(saved, 1);
            // The page is 612 x 792 points, so a stroke from its middle starts at (306, 396). The
            // ink list alternates x and y, so the last pair is the end point: further right, at
            // the same height.
            assertEquals(306, stroke[0][0], 1);
            assertEquals(396, stroke[0][1], 1);
            assertEquals(396, stroke[0][stroke[0].length - 1], 1);
            assertTrue(stroke[0][stroke[0].length - 2] > 306);
        }
        // The source bytes must be unchanged, so only the copy holds the ink.
        assertArrayEquals(original, Files.readAllBytes(doc.toPath()));

        // Saving again must write to a new name, Edit_draw_1.pdf, instead of over Edit_draw.pdf.
        menu.performIdentifierAction(Menu.FIRST, 0);
        waitUntil("the second copy", () -> ShadowToast.getTextOfLatestToast().endsWith("Edit_draw_1.pdf"));
    }

    @Test
    public void editorSavesInkWhereItWasDrawnOnATurnedPage() throws Exception {
        File doc = pdf("turned.pdf", "one");
        try (PDDocument d = Loader.loadPDF(doc)) {
            // The rotation of 90 is written into the file before the editor opens it, so the page
            // is shown turned.
            d.getPage(0).setRotation(90);
            d.save(doc);
        }
        EditingActivity editor = pick(start(EditPDFActivity.class), doc, EditingActivity.class);
        // A quarter of the way in from the shown page's top left: shown 792 x 612, (198, 153) there.
        draw(editor, 4, 4);
        File copy = new File(Constants.MY_DIR, "Edit_turned.pdf");
        waitUntil("the copy saved", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved to"));
        try (PDDocument saved = Loader.loadPDF(copy)) {
            // Turned clockwise by 90, the shown top left is the page's bottom left: (153, 198) on the page.
            float[][] stroke = ink(saved, 0);
            assertEquals(153, stroke[0][0], 1);
            assertEquals(198, stroke[0][1], 1);
        }
    }

    /** Draws a stroke on the shown page from 1/n across and 1/m down, 20 screen pixels to the right, then taps Save. */
    private void draw(EditingActivity editor, int n, int m) {
        FrameLayout container = editor.findViewById(R.id.pdfContainer);
        ImageView page = (ImageView) container.getChildAt(0);
        waitUntil("the page drawn", () -> page.getDrawable() != null);
        // The target point in the drawable's own pixels: for n = m = 2 it is the centre, and for 4
        // it is a quarter of the way in.
        float[] at = {page.getDrawable().getIntrinsicWidth() / (float) n, page.getDrawable().getIntrinsicHeight() / (float) m};
        // mapPoints turns the point into view coordinates through the image matrix, which holds
        // the scale and offset that fit the page into the ImageView.
        page.getImageMatrix().mapPoints(at);
        // Touches go to the container's second child, the layer that takes the drawing, not to the
        // page image.
        View ink = container.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t; the move and the up go 20 px right at the same
        // y, so the stroke is horizontal.
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, at[0] + 20, at[1], 0));
        ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, at[0] + 20, at[1], 0));
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(Menu.FIRST, 0);
    }

    /** The one ink annotation of a page of the saved copy, as its stroke's points. */
    private static float[][] ink(PDDocument saved, int page) throws Exception {
        List<PDAnnotation> annotations = saved.getPage(page).getAnnotations();
        // Exactly one annotation, of subtype Ink, is required; getInkList gives one float array
        // per path, alternating x and y.
        assertEquals(1, annotations.size());
        assertEquals("Ink", annotations.get(0).getSubtype());
        return ((PDAnnotationInk) annotations.get(0)).getInkList();
    }
}
