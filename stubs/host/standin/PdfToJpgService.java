// Part of the stand-in for the converters' web services: PDF to JPG (convert/convert-batch-win.php and the page images).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/** Renders every page at upload; the images are served for GET and POST alike under convert/p3r68-cdx67/. */
public final class PdfToJpgService implements HttpHandler {
    private static final String IMAGES = "convert/p3r68-cdx67/";
    private final ConverterServer server;

    public PdfToJpgService(ConverterServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = Http.rest(ex);
        if (path.equals("convert/convert-batch-win.php")) {
            String stem = Http.id(16);
            int n;
            try (PDDocument d = Loader.loadPDF(Http.form(ex).file("file").data)) {
                n = d.getNumberOfPages();
                if (n < 1 || n > 999) throw new IOException("page count");
                PDFRenderer r = new PDFRenderer(d);
                for (int i = 0; i < n; i++) {
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    ImageIO.write(r.renderImageWithDPI(i, 100, ImageType.RGB), "jpg", o);
                    server.store.put(stem + "-" + String.format("%03d", i + 1) + ".jpg", o.toByteArray());
                }
            } catch (Exception e) {
                Http.json(ex, "{\"state\":\"FAILED\"}");
                return;
            }
            Http.json(ex, "{\"state\":\"SUCCESS\",\"filename\":\"" + stem + "\",\"ext\":\".jpg\",\"server\":\"2\",\"num\":\"" + n + "\"}");
        } else if (path.startsWith(IMAGES)) {
            Http.file(ex, server.store, path.substring(IMAGES.length()), "image/jpeg");
        } else {
            Http.text(ex, 404, "not found");
        }
    }
}
