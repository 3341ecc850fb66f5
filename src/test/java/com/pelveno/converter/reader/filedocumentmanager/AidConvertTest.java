/*
 * Runs three conversions through the full app flow: each test writes an input file to the phone
 * storage, picks it on the tool screen, waits for DownloadActivity, downloads the result and reads
 * the PDF handed to PdfViewActivity. Split tests share the activity field set by rangeDialog. The
 * failure test points the converters at a server that answers every request with "Error" and
 * expects a toast, a closed progress dialog and no new screen.
 */
package com.pelveno.converter.reader.filedocumentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;

import com.pelveno.converter.reader.filedocumentmanager.activities.DownloadActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.ExcelToPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PdfViewActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.SplitPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.WordToPDFActivity;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Excel to PDF, Word to PDF and Split PDF on the ".aspx" converter, each result opened in the viewer. */
public class AidConvertTest extends AppTestCase {
    /**
     * Set by rangeDialog, so every split test must call it before using this field.
     */
    private SplitPDFActivity activity;

    @Test
    public void excelBecomesAPdfOfEverySheet() throws Exception {
        File xlsx = new File(Constants.PARENT_DIR, "prices.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            // Each row gives a sheet name, a label and a number. The PDF must hold two pages and
            // every label and number.
            String[][] sheets = {{"North", "Apples", "12"}, {"South", "Pears", "34"}};
            for (String[] s : sheets) {
                XSSFSheet sheet = wb.createSheet(s[0]);
                sheet.createRow(0).createCell(0).setCellValue(s[1]);
                sheet.getRow(0).createCell(1).setCellValue(Double.parseDouble(s[2]));
            }
            wb.write(out);
        }
        // pick returns the same tool screen now holding the file, and result follows it to
        // DownloadActivity.
        String text = text(result(pick(start(ExcelToPDFActivity.class), xlsx, ExcelToPDFActivity.class)), 2);
        for (String cell : new String[]{"Apples", "12", "Pears", "34"}) assertTrue(text, text.contains(cell));
    }

    @Test
    public void wordBecomesAPdfOfItsParagraphs() throws Exception {
        File docx = new File(Constants.PARENT_DIR, "letter.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
            doc.createParagraph().createRun().setText("Dear reader");
            doc.createParagraph().createRun().setText("Kind regards");
            doc.write(out);
        }
        // Two short paragraphs fit on one page, so one page is expected.
        String text = text(result(pick(start(WordToPDFActivity.class), docx, WordToPDFActivity.class)), 1);
        assertTrue(text, text.contains("Dear reader") && text.contains("Kind regards"));
    }

    @Test
    public void splitCutsTheChosenPages() throws Exception {
        Dialog range = rangeDialog();
        choose(range, 2, 4);
        // Pages 2 to 4 of five make three pages, so text must skip "page 1" and "page 5".
        String text = text(result(activity), 3);
        assertTrue(text, text.contains("page 2") && text.contains("page 3") && text.contains("page 4"));
        assertFalse(text, text.contains("page 1") || text.contains("page 5"));
    }

    @Test
    public void splitRefusesABackwardRangeAndTheWholeFile() throws Exception {
        Dialog range = rangeDialog();
        choose(range, 4, 2);
        // After a backward range the dialog stays open, so the second choice is made on the same
        // dialog.
        assertEquals("From should be less then or equat to To !!!", ShadowToast.getTextOfLatestToast());
        choose(range, 1, 5);
        // Choosing pages 1 to 5 of a five-page file is refused too.
        assertEquals("From and To same as exist file !!!", ShadowToast.getTextOfLatestToast());
        assertTrue(range.isShowing());
        // Neither refusal started a screen.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void anUploadReplyOtherThanSuccessFails() throws Exception {
        convertersAnswer("Error");
        File xlsx = new File(Constants.PARENT_DIR, "sheet.xlsx");
        // The content does not matter, because the converter replies "Error" to any upload.
        Files.write(xlsx.toPath(), "cells".getBytes());
        failed(pick(start(ExcelToPDFActivity.class), xlsx, ExcelToPDFActivity.class));
        // failed waits for the latest toast to read "Fail  !!!"; without the reset, the first
        // tool's toast would end that wait at once.
        ShadowToast.reset();
        failed(pick(start(SplitPDFActivity.class), pdf("two.pdf", "1", "2"), SplitPDFActivity.class));
    }

    /** Picks a 5-page PDF for splitting and waits for the page range dialog. */
    private Dialog rangeDialog() throws Exception {
        File five = pdf("five.pdf", "page 1", "page 2", "page 3", "page 4", "page 5");
        activity = pick(start(SplitPDFActivity.class), five, SplitPDFActivity.class);
        // The latest dialog can be the progress dialog, so the wait also needs the from_spinner
        // view to be present.
        waitUntil("the range dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.from_spinner) != null);
        Dialog range = ShadowDialog.getLatestDialog();
        // The To spinner holds one entry per page, so a five-page file gives 5.
        assertEquals(5, ((Spinner) range.findViewById(R.id.to_spinner)).getCount());
        return range;
    }

    /**
     * Spinner positions start at 0, so page n is at position n - 1.
     */
    private void choose(Dialog range, int from, int to) {
        ((Spinner) range.findViewById(R.id.from_spinner)).setSelection(from - 1);
        ((Spinner) range.findViewById(R.id.to_spinner)).setSelection(to - 1);
        range.findViewById(R.id.ok_ft).performClick();
        idle();
    }

    /** Downloads the result the tool hands on, opens it and returns the file the PDF viewer is given. */
    private File result(Activity tool) {
        DownloadActivity done = next(tool, DownloadActivity.class);
        tap(done, R.id.download_rl);
        // The wait ends when the download's success toast appears.
        waitUntil("the download", () -> "Download completed".equals(ShadowToast.getTextOfLatestToast()));
        tap(done, R.id.open_book);
        Intent view = shadowOf(done).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), view.getComponent().getClassName());
        // The viewer's intent data is a plain path, so its text is used directly as the file.
        return new File(view.getData().toString());
    }

    /**
     * Checks the page count before extracting text, so a wrong page count fails here even when the
     * text matches.
     */
    private static String text(File pdf, int pages) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(pages, doc.getNumberOfPages());
            return new PDFTextStripper().getText(doc);
        }
    }
}
