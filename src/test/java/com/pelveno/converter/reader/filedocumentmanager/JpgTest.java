/*
 * Covers the PDF-to-JPG and JPG-to-PDF tools end to end. Input files are built with PDFBox or
 * ImageIO and picked in a tool screen, and the download is tapped. The test then checks the
 * written files, the recent-file entry, image browsing, multi-image sharing, failure on a missing
 * page and the 20 MB input limit. The first test keeps screens alive and comes back to them: after
 * using the menu and the viewer it taps the same download screen again, and after deleting the
 * images it clicks in the same explorer. The row helper waits until a grid has an adapter before
 * it builds a row, and every grid-based screen here depends on that wait.
 */
package com.pelveno.converter.reader.filedocumentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelveno.converter.reader.filedocumentmanager.activities.DownloadActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.DownloadJPGsActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.ImageViewActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.JPGExploreActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.JPGShareMultipleActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.JPGSingleSelectionActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.JPGToPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.MainMenuActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PDFToJPGActivity;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class JpgTest extends AppTestCase {
    /**
     * These are the page fill colours as 24-bit RGB: red, green and blue. Page i is filled with
     * COLOURS[i], and its JPG is checked against the same entry.
     */
    private static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF};

    @Test
    public void pdfBecomesOneJpgAPageToViewAndShare() throws Exception {
        File src = new File(Constants.PARENT_DIR, "three.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int c : COLOURS) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                    s.setNonStrokingColor(new java.awt.Color(c));
                    // 612 by 792 points is the size of a new PDPage (US Letter), so this rectangle
                    // covers the whole page.
                    s.addRect(0, 0, 612, 792);
                    s.fill();
                }
            }
            doc.save(src);
        }
        PDFToJPGActivity tool = pick(start(PDFToJPGActivity.class), src, PDFToJPGActivity.class);
        DownloadJPGsActivity download = next(tool, DownloadJPGsActivity.class);
        tap(download, R.id.download_rl);
        // The progress panel goes GONE when the download completes; the JPGs are read only after
        // that.
        waitUntil("the pages", () -> download.findViewById(R.id.ll_download).getVisibility() == View.GONE);

        File folder = new File(Constants.MY_DIR, "three_JPGs");
        for (int i = 0; i < 3; i++) {
            // Names are built as "three_00" plus the 1-based page number, so page index 0 gives
            // three_001.jpg. That pattern holds for the three pages used here.
            BufferedImage page = ImageIO.read(new File(folder, "three_00" + (i + 1) + ".jpg"));
            // The centre pixel is sampled, away from edges where JPEG compression can blend
            // colours.
            int rgb = page.getRGB(page.getWidth() / 2, page.getHeight() / 2);
            // Each 8-bit channel is compared on its own, with a tolerance of 40 for JPEG loss.
            // Shift 0 is blue, 8 is green and 16 is red; for the green page (0x00FF00), shift 8
            // expects 255 and the other two shifts expect 0.
            for (int shift = 0; shift < 24; shift += 8) {
                assertEquals(COLOURS[i] >> shift & 0xFF, rgb >> shift & 0xFF, 40);
            }
        }
        // There is exactly one file per page and nothing else in the folder.
        assertEquals(3, folder.list().length);

        MainMenuActivity menu = start(MainMenuActivity.class);
        // The finished download becomes the menu's recent item, shown by its folder name.
        assertEquals("three_JPGs", ((TextView) menu.findViewById(R.id.recent_file_name_tv)).getText().toString());
        tap(menu, R.id.recent_file_name_tv);
        JPGExploreActivity explore = next(menu, JPGExploreActivity.class);
        // Position 1 is the second image, so the viewer opens in the middle of the three.
        View row = row(explore, 1);
        assertEquals("three_002.jpg", ((TextView) row.findViewById(R.id.filename)).getText().toString());
        row.findViewById(R.id.imageview).performClick();
        ImageViewActivity viewer = next(explore, ImageViewActivity.class);
        TextView shown = viewer.findViewById(R.id.title_image_name);
        assertEquals("three_002.jpg", shown.getText().toString());
        // Navigation wraps around: next on the last image shows the first, and previous on the
        // first shows the last.
        tap(viewer, R.id.next);
        assertEquals("three_003.jpg", shown.getText().toString());
        tap(viewer, R.id.next);
        assertEquals("three_001.jpg", shown.getText().toString());
        tap(viewer, R.id.previous);
        assertEquals("three_003.jpg", shown.getText().toString());

        // This reuses the download screen from the start of the test; its share icon opens the
        // multi-select share screen.
        tap(download, R.id.whatsapp_iv);
        JPGShareMultipleActivity share = next(download, JPGShareMultipleActivity.class);
        // The row is fetched only to wait until the grid is filled, so OK is tapped with a ready
        // list and nothing checked.
        row(share, 0);
        tap(share, R.id.ok_ft);
        // With no selection, OK shows a toast and keeps the screen open.
        assertEquals("Select atleast one !!!", ShadowToast.getTextOfLatestToast());
        assertFalse(share.isFinishing());
        // Rows 0 and 2 are checked, so only the first and third images are sent, in grid order.
        row(share, 0).findViewById(R.id.checkbox).performClick();
        row(share, 2).findViewById(R.id.checkbox).performClick();
        tap(share, R.id.ok_ft);
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        // The read grant lets the receiving app open the shared file URIs.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).toString().endsWith("three_JPGs/three_001.jpg"));
        assertTrue(uris.get(1).toString().endsWith("three_JPGs/three_003.jpg"));

        // The images and folder are removed while the explorer still lists them, so opening a row
        // hits a missing file.
        for (File image : folder.listFiles()) image.delete();
        assertTrue(folder.delete());
        row(explore, 0).findViewById(R.id.imageview).performClick();
        // The viewer finishes itself at once with a toast instead of showing a missing image.
        assertTrue(next(explore, ImageViewActivity.class).isFinishing());
        assertEquals("File Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageThatFailsToDownloadFailsTheDownload() throws Exception {
        PDFToJPGActivity tool = pick(start(PDFToJPGActivity.class), pdf("pair.pdf", "one", "two"), PDFToJPGActivity.class);
        DownloadJPGsActivity download = next(tool, DownloadJPGsActivity.class);
        // The second page's image (name ending -002.jpg) is deleted from the server's store folder
        // after conversion and before the download is tapped, so fetching that page fails.
        try (Stream<Path> stored = Files.list(server.store.dir)) {
            assertTrue(stored.filter(p -> p.toString().endsWith("-002.jpg")).findFirst().get().toFile().delete());
        }
        tap(download, R.id.download_rl);
        // One failed page fails the whole download: the progress panel stays visible, no recent
        // file is recorded and no output folder is left behind.
        waitUntil("the failure", () -> "Fail !!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, download.findViewById(R.id.ll_download).getVisibility());
        assertNull(SharedPreferencesUtil.getRecentFile(download));
        assertFalse(new File(Constants.MY_DIR, "pair_JPGs").exists());
    }

    @Test
    public void jpgBecomesAOnePagePdfHoldingIt() throws Exception {
        // The new 300x200 image is never drawn on, so it is all black; only its width is checked
        // later.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "jpg", new File(Constants.PARENT_DIR, "photo.jpg"));
        JPGToPDFActivity tool = start(JPGToPDFActivity.class);
        tap(tool, R.id.plus_tv);
        JPGSingleSelectionActivity picker = next(tool, JPGSingleSelectionActivity.class);
        View row = row(picker, 0);
        // The picker lists other JPGs as well, so rows are scanned from position 0 until the one
        // named photo.jpg is found.
        for (int i = 1; !"photo.jpg".equals(((TextView) row.findViewById(R.id.filename)).getText().toString()); i++) {
            row = row(picker, i);
        }
        row.findViewById(R.id.imageview).performClick();
        // Picking the image returns to the JPG-to-PDF tool, which then opens the download screen.
        DownloadActivity download = next(next(picker, JPGToPDFActivity.class), DownloadActivity.class);
        tap(download, R.id.download_rl);
        waitUntil("the PDF", () -> download.findViewById(R.id.ll_download).getVisibility() == View.GONE);

        try (PDDocument pdf = Loader.loadPDF(new File(Constants.MY_DIR, "photo.pdf"))) {
            assertEquals(1, pdf.getNumberOfPages());
            PDPage page = pdf.getPage(0);
            // 595 points, within a tolerance of 1, is the A4 width, so the image is placed on an
            // A4 page and not on a page sized to the image.
            assertEquals(595, page.getMediaBox().getWidth(), 1);
            PDResources res = page.getResources();
            // The first image on the page keeps its 300-pixel width, so it was embedded without
            // rescaling.
            assertEquals(300, ((PDImageXObject) res.getXObject(res.getXObjectNames().iterator().next())).getWidth());
        }
    }

    @Test
    public void pdfOver20MbIsRefused() throws Exception {
        File big = new File(Constants.PARENT_DIR, "big.pdf");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 20 * 1024 * 1024 + 1 = 20,971,521 bytes, one byte over the limit and the smallest
            // size that must be refused. setLength extends the file without writing content.
            f.setLength(20 * 1024 * 1024 + 1);
        }
        PDFToJPGActivity tool = pick(start(PDFToJPGActivity.class), big, PDFToJPGActivity.class);
        assertEquals("File size should be less then 20MB", ShadowToast.getTextOfLatestToast());
        // Queued work runs here first, so a next screen started late would still be caught by the
        // check below.
        idle();
        assertNull(shadowOf(tool).getNextStartedActivity());
        big.delete();
    }

    /** The grid's row at the position, once the screen has listed its images. */
    private View row(Activity screen, int position) {
        // Each row is built by asking the adapter for a fresh view, with no view to recycle, and
        // the test clicks on that row directly.
        GridView grid = screen.findViewById(R.id.grid_view);
        waitUntil("the images", () -> grid.getAdapter() != null);
        return grid.getAdapter().getView(position, null, grid);
    }
}
