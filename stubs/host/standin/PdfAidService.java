// Part of the stand-in for the converters' web services: Excel, Word and JPG to PDF and Split PDF (the ".aspx" family).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Upload.ashx / OldUpload.ashx keep the file under its Random (field or query); excel-to-pdf-conversion.aspx/ConvertFile,
 * word-to-pdf-conversion.aspx/ConvertFile, image2pdf.aspx/ConvertImage and pdfsplitter.aspx/SplitPdf convert at once and
 * answer {"d":"true"} (else "false"); pdfsplitter.aspx/ReadPdf answers the page count; results are served at
 * DownloadFiles/excel2pdf_, word2pdf_, img2pdf_ and splitpdf_ + the output name + ".pdf".
 */
public final class PdfAidService implements HttpHandler {
    private final ConverterServer server;

    public PdfAidService(ConverterServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = Http.rest(ex);
        Http.Store st = server.store;
        if (path.equals("Upload.ashx") || path.equals("OldUpload.ashx")) {
            Http.Form f = Http.form(ex);
            String r = f.field("Random") != null ? f.field("Random") : Http.query(ex).get("Random");
            Http.Part p = f.file("file");
            if (r == null || p == null) {
                Http.text(ex, 400, "No file");
                return;
            }
            String id = st.save(p.data, ".in");
            st.keys.put("aid-in:" + r, id);
            if (f.field("name") != null) st.keys.put("aid-in:" + r + "/" + f.field("name"), id);
            Http.text(ex, 200, "Success");
            return;
        }
        if (path.startsWith("DownloadFiles/")) {
            Http.file(ex, st, st.keys.get("aid-dl:" + path.substring(14)), "application/pdf");
            return;
        }
        String body = new String(Http.body(ex), StandardCharsets.UTF_8);
        if (path.equals("pdfsplitter.aspx/ReadPdf")) {
            int n = 0;
            try (PDDocument d = Loader.loadPDF(input(body))) {
                n = d.getNumberOfPages();
            } catch (Exception e) {
                // n stays 0: the app fails
            }
            Http.json(ex, "{\"d\":\"" + n + "\"}");
            return;
        }
        String prefix, out = Http.jsonValue(body, "OutputFileName");
        byte[] pdf;
        try {
            if (path.equals("excel-to-pdf-conversion.aspx/ConvertFile")) {
                prefix = "excel2pdf_";
                pdf = sheetsPdf(input(body), !"No".equalsIgnoreCase(Http.jsonValue(body, "Grid")));
            } else if (path.equals("word-to-pdf-conversion.aspx/ConvertFile")) {
                prefix = "word2pdf_";
                pdf = Http.textPdf(paragraphs(input(body)));
            } else if (path.equals("pdfsplitter.aspx/SplitPdf")) {
                prefix = "splitpdf_";
                pdf = split(input(body), Integer.parseInt(Http.jsonValue(body, "FromPage")), Integer.parseInt(Http.jsonValue(body, "ToPage")));
            } else if (path.equals("image2pdf.aspx/ConvertImage")) {
                prefix = "img2pdf_";
                out = Http.jsonValue(body, "OutputFolder");
                pdf = imagesPdf(body);
            } else {
                Http.text(ex, 404, "not found");
                return;
            }
            if (out == null) throw new IOException("no output name");
        } catch (Exception e) {
            Http.json(ex, "{\"d\":\"false\"}");
            return;
        }
        st.keys.put("aid-dl:" + prefix + out + ".pdf", st.save(pdf, ".pdf"));
        Http.json(ex, "{\"d\":\"true\"}");
    }

    // The upload named by InputFileName ("<Random>.<ext>"), found by its Random.
    private byte[] input(String body) throws IOException {
        String in = Http.jsonValue(body, "InputFileName");
        byte[] b = in == null ? null : upload(in.split("\\.")[0]);
        if (b == null) throw new IOException("no upload");
        return b;
    }

    private byte[] upload(String key) throws IOException {
        String id = server.store.keys.get("aid-in:" + key);
        return id == null ? null : server.store.load(id);
    }

    private static byte[] split(byte[] in, int from, int to) throws IOException {
        try (PDDocument src = Loader.loadPDF(in); PDDocument out = new PDDocument()) {
            if (from < 1 || to < from || to > src.getNumberOfPages()) throw new IOException("range");
            for (int i = from; i <= to; i++) out.importPage(src.getPage(i - 1));
            return Http.save(out);
        }
    }

    private static List<String> paragraphs(byte[] b) throws IOException {
        if (FileMagic.valueOf(b) == FileMagic.OLE2) {
            try (WordExtractor w = new WordExtractor(new HWPFDocument(new ByteArrayInputStream(b)))) {
                List<String> l = new ArrayList<>();
                for (String p : w.getParagraphText()) l.add(p.replaceAll("[\\r\\n]+$", ""));
                return l;
            }
        }
        try (XWPFWordExtractor w = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(b)))) {
            return Arrays.asList(w.getText().split("\r?\n"));
        }
    }

    // Every image of the request on its own A4 page, centred, scaled down only if larger than the page.
    private byte[] imagesPdf(String body) throws IOException {
        String folder = Http.jsonValue(body, "FolderName");
        List<String> names = new ArrayList<>();
        Matcher ids = Pattern.compile("\"ids\"\\s*:\\s*\\[([^\\]]*)]").matcher(body);
        if (ids.find()) {
            Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(ids.group(1));
            while (m.find()) names.add(m.group(1));
        }
        if (names.isEmpty()) names.add(Http.jsonValue(body, "FileName"));
        try (PDDocument d = new PDDocument()) {
            PDRectangle a4 = PDRectangle.A4;
            for (String n : names) {
                byte[] img = upload(folder + "/" + n);
                if (img == null) img = upload(folder);
                if (img == null) throw new IOException("no upload");
                PDImageXObject x = PDImageXObject.createFromByteArray(d, img, n);
                float k = Math.min(1, Math.min(a4.getWidth() / x.getWidth(), a4.getHeight() / x.getHeight()));
                float w = x.getWidth() * k, h = x.getHeight() * k;
                PDPage page = new PDPage(a4);
                d.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
                    cs.drawImage(x, (a4.getWidth() - w) / 2, (a4.getHeight() - h) / 2, w, h);
                }
            }
            PDDocumentInformation info = d.getDocumentInformation();
            info.setTitle(Http.jsonValue(body, "Title"));
            info.setAuthor(Http.jsonValue(body, "Author"));
            info.setSubject(Http.jsonValue(body, "Subject"));
            info.setKeywords(Http.jsonValue(body, "Keywords"));
            return Http.save(d);
        }
    }

    // Every worksheet as a table (a page or more each, the sheet's name on top), scaled to the page width.
    private static byte[] sheetsPdf(byte[] b, boolean grid) throws IOException {
        try (Workbook wb = FileMagic.valueOf(b) == FileMagic.OLE2 ? new HSSFWorkbook(new ByteArrayInputStream(b))
                : new XSSFWorkbook(new ByteArrayInputStream(b)); PDDocument d = new PDDocument()) {
            DataFormatter fmt = new DataFormatter();
            FormulaEvaluator ev = wb.getCreationHelper().createFormulaEvaluator();
            PDType1Font font = Http.helvetica();
            PDRectangle pr = PDRectangle.A4;
            float m = 36;
            for (Sheet s : wb) {
                List<String[]> rows = new ArrayList<>();
                int cols = 0;
                for (int r = 0; r <= s.getLastRowNum(); r++) {
                    Row row = s.getRow(r);
                    String[] v = new String[row == null ? 0 : Math.max(0, row.getLastCellNum())];
                    for (int c = 0; c < v.length; c++) {
                        Cell cell = row.getCell(c);
                        String t;
                        try {
                            t = cell == null ? "" : fmt.formatCellValue(cell, ev);
                        } catch (RuntimeException e) {
                            t = fmt.formatCellValue(cell);
                        }
                        v[c] = Http.encodable(font, t.replaceAll("[\\r\\n]+", " "));
                    }
                    rows.add(v);
                    cols = Math.max(cols, v.length);
                }
                float[] w = new float[cols];
                float total = 0;
                for (int c = 0; c < cols; c++) {
                    w[c] = 30;
                    for (String[] v : rows) {
                        if (c < v.length) w[c] = Math.max(w[c], Math.min(200, font.getStringWidth(v[c]) / 1000 * 9 + 6));
                    }
                    total += w[c];
                }
                float k = Math.min(1, (pr.getWidth() - 2 * m) / Math.max(total, 1)), size = 9 * k, h = 13 * k, y = 0;
                PDPageContentStream cs = null;
                for (int r = -1; r < rows.size(); r++) {
                    if (cs == null || y - h < m) {
                        if (cs != null) cs.close();
                        PDPage page = new PDPage(pr);
                        d.addPage(page);
                        cs = new PDPageContentStream(d, page);
                        cs.setLineWidth(0.5f);
                        y = pr.getHeight() - m;
                    }
                    if (r < 0) {
                        y -= 18;
                        cs.beginText();
                        cs.setFont(font, 11);
                        cs.newLineAtOffset(m, y + 4);
                        cs.showText(Http.encodable(font, s.getSheetName()));
                        cs.endText();
                        continue;
                    }
                    y -= h;
                    String[] v = rows.get(r);
                    float x = m;
                    for (int c = 0; c < cols; c++) {
                        if (grid) cs.addRect(x, y, w[c] * k, h);
                        x += w[c] * k;
                    }
                    if (grid) cs.stroke();
                    x = m;
                    for (int c = 0; c < cols; c++) {
                        String t = c < v.length && v[c].length() > 120 ? v[c].substring(0, 120) : c < v.length ? v[c] : "";
                        while (!t.isEmpty() && font.getStringWidth(t) / 1000 * 9 > w[c] - 6) t = t.substring(0, t.length() - 1);
                        if (!t.isEmpty()) {
                            cs.beginText();
                            cs.setFont(font, size);
                            cs.newLineAtOffset(x + 3 * k, y + 3.5f * k);
                            cs.showText(t);
                            cs.endText();
                        }
                        x += w[c] * k;
                    }
                }
                cs.close();
            }
            return Http.save(d);
        }
    }
}
