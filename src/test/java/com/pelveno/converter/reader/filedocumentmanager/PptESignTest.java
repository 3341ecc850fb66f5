/*
 * Drives two conversions end to end through the app's activities under Robolectric. First, a
 * three-slide deck built with Apache POI goes through PPTToPDFActivity and must come back as a
 * three-page PDF. Second, a two-page PDF goes through ESignPDFActivity, whose image chooser is
 * answered three times in order: cancel, a text file, then a PNG. The same chooser intent receives
 * every result, and the test moves on to DownloadActivity only after the PNG. The signed file's
 * page text is read with Http.pageTexts and its images with PDFBox.
 */
package com.pelveno.converter.reader.filedocumentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelveno.converter.reader.filedocumentmanager.activities.DownloadActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.ESignPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PPTToPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import standin.Http;
import standin.MediaStand;

public class PptESignTest extends AppTestCase {

    @Test
    public void aPptxBecomesAPdfOfAPageASlide() throws Exception {
        File pptx = new File(Constants.PARENT_DIR, "deck.pptx");
        try (XMLSlideShow ss = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(pptx)) {
            // Each slide gets one text box, "Slide 1" to "Slide 3", so the deck has exactly three
            // slides for the page count checked below.
            for (int i = 1; i <= 3; i++) ss.createSlide().createTextBox().setText("Slide " + i);
            ss.write(out);
        }
        PPTToPDFActivity converting = pick(start(PPTToPDFActivity.class), pptx, PPTToPDFActivity.class);
        try (PDDocument pdf = Loader.loadPDF(download(next(converting, DownloadActivity.class), "deck.pdf"))) {
            assertEquals(3, pdf.getNumberOfPages());
        }
    }

    @Test
    public void eSignStampsThePickedImageAndRefusesOthers() throws Exception {
        File doc = pdf("contract.pdf", "first page", "second page");
        ESignPDFActivity signing = pick(start(ESignPDFActivity.class), doc, ESignPDFActivity.class);
        // peek leaves the chooser intent queued, so the next line can take it and hand every
        // result back against it.
        waitUntil("the image chooser", () -> shadowOf(signing).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(signing).getNextStartedActivity();

        shadowOf(signing).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

        File text = new File(Constants.PARENT_DIR, "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        shadowOf(signing).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(MediaStand.uri(text)));
        // The failure toast is waited for rather than read at once, because handling the result
        // may end after receiveResult returns; the text, with its two spaces, must match exactly.
        waitUntil("a failure message", () -> "Fail  !!!".equals(ShadowToast.getTextOfLatestToast()));

        File png = new File(Constants.PARENT_DIR, "sign.png");
        // A blank 60 x 30 RGB image is enough to make a valid PNG for the stamp.
        ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(signing).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(MediaStand.uri(png)));
        File signed = download(next(signing, DownloadActivity.class), "Signed_contract.pdf");
        List<String> pages = Http.pageTexts(Files.readAllBytes(signed.toPath()));
        assertEquals(2, pages.size());
        // Both pages keep their text and order, so the stamp is added to page 1 without replacing
        // what it shows.
        assertTrue(pages.get(0).contains("first page") && pages.get(1).contains("second page"));
        try (PDDocument pdf = Loader.loadPDF(signed)) {
            PDResources res = pdf.getPage(0).getResources();
            boolean image = false;
            // Page 1 counts as stamped if any of its XObjects is an image; the |= keeps a true
            // once one is found.
            for (COSName n : res.getXObjectNames()) image |= res.isImageXObject(n);
            assertTrue("an image on page 1", image);
        }
    }
}
