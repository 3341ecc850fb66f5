// Part of the stand-in for the converters' web services: PDF to Word, Excel or PowerPoint (upload.instant.php, getIsConverted.php, the result).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import org.apache.poi.ooxml.POIXMLDocument;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/** Converts at upload (a paragraph a line, a sheet or slide a page), so the first poll answers "converted". */
public final class InstantService implements HttpHandler {
    private final ConverterServer server;
    private final String ext;

    /** ext: "docx", "xlsx" or "pptx". */
    public InstantService(ConverterServer server, String ext) {
        this.server = server;
        this.ext = ext;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = Http.rest(ex);
        if (path.equals("upload.instant.php")) {
            byte[] out;
            try {
                out = convert(Http.pageTexts(Http.form(ex).file("Filedata").data));
            } catch (Exception e) {
                Http.send(ex, 400, "application/json", "{\"status\":\"0\"}".getBytes("UTF-8"));
                return;
            }
            String id = server.store.save(out, "." + ext);
            Http.json(ex, "{\"status\":\"1\",\"jobId\":" + Http.q(id.substring(0, id.indexOf('.'))) + "}");
        } else if (path.equals("getIsConverted.php")) {
            String name = Http.query(ex).get("jobId") + "." + ext;
            Http.json(ex, server.store.path(name) == null ? "{\"status\":\"failed\"}"
                    : "{\"status\":\"converted\",\"download_url\":" + Http.q(name) + "}");
        } else if (path.endsWith("." + ext)) {
            Http.file(ex, server.store, path, "application/vnd.openxmlformats-officedocument."
                    + (ext.equals("docx") ? "wordprocessingml.document" : ext.equals("xlsx") ? "spreadsheetml.sheet" : "presentationml.presentation"));
        } else {
            Http.text(ex, 404, "not found");
        }
    }

    private byte[] convert(List<String> pages) throws IOException {
        POIXMLDocument doc;
        if (ext.equals("docx")) {
            XWPFDocument d = new XWPFDocument();
            for (int i = 0; i < pages.size(); i++) {
                String[] lines = pages.get(i).split("\r?\n");
                for (int k = 0; k < lines.length; k++) {
                    XWPFParagraph p = d.createParagraph();
                    p.setPageBreak(i > 0 && k == 0);
                    p.createRun().setText(clean(lines[k]));
                }
            }
            doc = d;
        } else if (ext.equals("xlsx")) {
            XSSFWorkbook w = new XSSFWorkbook();
            for (int i = 0; i < pages.size() || i == 0; i++) {
                Sheet s = w.createSheet("Page " + (i + 1));
                s.setColumnWidth(0, 100 * 256);
                String[] lines = i < pages.size() ? pages.get(i).split("\r?\n") : new String[0];
                for (int r = 0; r < lines.length; r++) s.createRow(r).createCell(0).setCellValue(clean(lines[r]));
            }
            doc = w;
        } else {
            XMLSlideShow ss = new XMLSlideShow();
            for (String page : pages) {
                XSLFTextBox tb = ss.createSlide().createTextBox();
                tb.setAnchor(new Rectangle2D.Double(20, 20, 680, 500));
                tb.setText(clean(page.trim()).replace("\r", ""));
                for (XSLFTextParagraph p : tb.getTextParagraphs()) {
                    for (XSLFTextRun r : p.getTextRuns()) r.setFontSize(10.0);
                }
            }
            doc = ss;
        }
        try (POIXMLDocument d = doc; ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            d.write(o);
            return o.toByteArray();
        }
    }

    // Keeps only characters XML allows (line breaks stay).
    private static String clean(String s) {
        return s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]", "");
    }
}
