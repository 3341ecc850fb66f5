// Part of the stand-in for the converters' web services: PPT to PDF (pdfconvert/upload.aspx, checkstatus.aspx, docs/).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;

/**
 * The upload answers the docid; convert.aspx?docid= then converts (a slide a page, drawn by POI); status is "wait" until
 * the conversion ends, then "done" or "error".
 */
public final class PptToPdfService implements HttpHandler {
    private final ConverterServer server;
    private final Map<String, String> state = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    public PptToPdfService(ConverterServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = Http.rest(ex);
        if (path.equals("pdfconvert/upload.aspx")) {
            Http.Part p = Http.form(ex).file("doc_file");
            if (p == null || p.data.length == 0) {
                Http.text(ex, 400, "no file");
                return;
            }
            String id = Http.id(16);
            state.put(id, "wait");
            uploads.put(id, p.data);
            Http.text(ex, 200, id);
        } else if (path.equals("pdfconvert/convert.aspx")) {
            String id = Http.query(ex).get("docid");
            byte[] data = id == null ? null : uploads.remove(id);
            if (data == null) {
                Http.text(ex, 404, "no such document");
                return;
            }
            Http.text(ex, 200, "started");
            try {
                server.store.put(id + ".pdf", convert(data));
                state.put(id, "done");
            } catch (Throwable e) {
                state.put(id, "error");
            }
        } else if (path.equals("pdfconvert/checkstatus.aspx")) {
            String id = Http.query(ex).get("docid");
            String s = id == null ? null : state.get(id);
            for (int i = 0; i < 15 && "wait".equals(s); i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
                s = state.get(id);
            }
            Http.text(ex, 200, s == null ? "error" : s);
        } else if (path.startsWith("docs/") && path.indexOf('/', 5) > 5) {
            Http.file(ex, server.store, path.substring(5, path.indexOf('/', 5)) + ".pdf", "application/pdf");
        } else {
            Http.text(ex, 404, "not found");
        }
    }

    private static byte[] convert(byte[] data) throws IOException {
        try (SlideShow<?, ?> ss = SlideShowFactory.create(new ByteArrayInputStream(data)); PDDocument pdf = new PDDocument()) {
            Dimension d = ss.getPageSize();
            for (Slide<?, ?> slide : ss.getSlides()) {
                BufferedImage img = new BufferedImage(d.width * 2, d.height * 2, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setPaint(Color.WHITE);
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.scale(2, 2);
                slide.draw(g);
                g.dispose();
                PDPage page = new PDPage(new PDRectangle(d.width, d.height));
                pdf.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                    cs.drawImage(JPEGFactory.createFromImage(pdf, img, 0.9f), 0, 0, d.width, d.height);
                }
            }
            if (pdf.getNumberOfPages() == 0) throw new IOException("no slides");
            return Http.save(pdf);
        }
    }
}
