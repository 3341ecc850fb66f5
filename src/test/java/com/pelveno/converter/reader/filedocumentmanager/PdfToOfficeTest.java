/*
 * Runs the PDF-to-Word, Excel and PowerPoint tools through convert. The three tools differ only in
 * activity, output name, extension, history preference key and a Pages reader that reads the
 * result back with Apache POI. convert creates a second PDF as a decoy and picks the report. It
 * downloads the result and checks the saved file has one entry per PDF page in order, then checks
 * the history preference and the WhatsApp share. It also checks that the result opens in
 * WebViewActivity both from the download screen and from the recent list. Two more tests cover a
 * file that is not a PDF and an upload reply that is not JSON.
 */
package com.pelveno.converter.reader.filedocumentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelveno.converter.reader.filedocumentmanager.activities.DownloadActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PDFToExcelActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PDFToPPTActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PDFToWordActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.RecentAllActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.WebViewActivity;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfToOfficeTest extends AppTestCase {
    /**
     * Every converter must give back exactly these three texts, in this order, as paragraphs,
     * sheets or slides.
     */
    private static final String[] PAGES = {"First page of the report", "Second page of the report", "Third page of the report"};

    /** The pages of an Office file: paragraphs, sheets (first cell) or slides. */
    private interface Pages {
        /**
         * Implementations read from an open stream; convert opens and closes it.
         */
        List<String> of(InputStream in) throws Exception;
    }

    @Test
    public void pdfToWord() throws Exception {
        // The name holds a comma and a space, and the output must still be saved as "report,
        // final.docx".
        convert(PDFToWordActivity.class, "report, final", "docx", Constants.DOC_EXTENSION_DOWNLOAD_URL, in -> {
            List<String> p = new ArrayList<>();
            for (XWPFParagraph para : new XWPFDocument(in).getParagraphs()) p.add(para.getText());
            return p;
        });
    }

    @Test
    public void pdfToExcel() throws Exception {
        convert(PDFToExcelActivity.class, "report", "xlsx", Constants.EXCEL_EXTENSION_DOWNLOAD_URL, in -> {
            List<String> p = new ArrayList<>();
            // Each sheet's first cell (A1) holds one page's text.
            for (Sheet s : new XSSFWorkbook(in)) p.add(s.getRow(0).getCell(0).getStringCellValue());
            return p;
        });
    }

    @Test
    public void pdfToPowerPoint() throws Exception {
        convert(PDFToPPTActivity.class, "report", "pptx", Constants.PPT_EXTENSION_DOWNLOAD_URL, in -> {
            List<String> p = new ArrayList<>();
            // The first shape on each slide holds that page's text.
            for (XSLFSlide s : new XMLSlideShow(in).getSlides()) p.add(((XSLFTextShape) s.getShapes().get(0)).getText());
            return p;
        });
    }

    /** Picks the report among two PDFs, converts, downloads, and opens the result from DownloadActivity and the recent list. */
    private void convert(Class<? extends Activity> tool, String name, String ext, String historyKey, Pages pages) throws Exception {
        // A second PDF is present, so the picker must select the report and not just the only
        // file.
        pdf("other.pdf", "Not this one");
        File src = pdf(name + ".pdf", PAGES);
        DownloadActivity download = next(pick(start(tool), src, tool), DownloadActivity.class);
        // The download URL the screen was given; later checks compare the history entry and the
        // web view against it.
        String url = download.getIntent().getStringExtra("urlStr");
        tap(download, R.id.download_rl);
        File out = new File(Constants.MY_DIR, name + "." + ext);
        // The download counts as finished once the output file becomes the recent file.
        waitUntil("the download", () -> out.toString().equals(SharedPreferencesUtil.getRecentFile(download)));
        try (InputStream in = new FileInputStream(out)) {
            assertEquals(Arrays.asList(PAGES), pages.of(in));
        }
        // The history value is the output name, "$", then the URL's last path segment; a URL
        // ending in /x1.xlsx with name report gives "report.xlsx$x1.xlsx".
        assertEquals(out.getName() + "$" + url.substring(url.lastIndexOf('/') + 1),
                app.getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE).getString(historyKey, null));

        tap(download, R.id.whatsapp_iv);
        Intent share = shadowOf(download).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        tap(download, R.id.open_book);
        // Both routes pass the URL as "downloadUrl" and load it in the web view.
        assertShows(next(download, WebViewActivity.class), url);
        RecentAllActivity recent = start(RecentAllActivity.class);
        ListView list = recent.findViewById(R.id.list_view);
        // Row 0 is the newest recent entry, which is the file just converted.
        list.getAdapter().getView(0, null, list).findViewById(R.id.row_file_rl).performClick();
        assertShows(next(recent, WebViewActivity.class), url);
    }

    private void assertShows(WebViewActivity view, String url) {
        assertEquals(url, view.getIntent().getStringExtra("downloadUrl"));
        assertEquals(url, shadowOf((WebView) view.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void aFileThatIsNotAPdfFailsAndSavesNothing() throws Exception {
        File fake = new File(Constants.PARENT_DIR, "notes.pdf");
        Files.write(fake.toPath(), "just some words".getBytes("UTF-8"));
        // The output folder is counted before the attempt, to show afterwards that no file was
        // saved.
        int saved = new File(Constants.MY_DIR).list().length;
        Activity tool = pick(start(PDFToWordActivity.class), fake, PDFToWordActivity.class);
        // This failure toast has two spaces before "!!!".
        waitUntil("the failure", () -> "Fail  !!!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(tool).getNextStartedActivity());
        assertEquals(saved, new File(Constants.MY_DIR).list().length);
    }

    @Test
    public void pdfToPowerPointFailsOnAnUploadReplyThatIsNotJson() throws Exception {
        // The tool gets an HTML page instead of JSON as its upload reply and must end in failure
        // instead of moving on.
        convertersAnswer("<html>Service busy</html>");
        failed(pick(start(PDFToPPTActivity.class), pdf("slides.pdf", "page"), PDFToPPTActivity.class));
    }
}
