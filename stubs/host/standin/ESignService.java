// Part of the stand-in for the converters' web services: eSign PDF (api/task/ create, upload, start, files/).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * sign-pdf stamps the image with its top-left corner at "position" x,y (points from the page's top-left)
 * scaled to "size" WxH points, on pages 1 to "range" (clamped to 1..page count, so it never fails).
 */
public final class ESignService implements HttpHandler {
    private static final String FAIL = "{\"status\":\"0\",\"message\":";
    private final ConverterServer server;
    private final Set<String> tasks = ConcurrentHashMap.newKeySet();
    private final Map<String, String> names = new ConcurrentHashMap<>();

    public ESignService(ConverterServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = Http.rest(ex);
        if (path.equals("api/task/create")) {
            String t = Http.id(16);
            tasks.add(t);
            Http.json(ex, "{\"status\":\"1\",\"message\":\"ok\",\"task_id\":" + Http.q(t) + "}");
        } else if (path.equals("api/task/upload")) {
            Http.Form f = Http.form(ex);
            Http.Part p = f.file("file");
            if (!tasks.contains(String.valueOf(Http.query(ex).get("task"))) || p == null) {
                Http.json(ex, FAIL + "\"no task or file\"}");
                return;
            }
            boolean image = "1".equals(f.field("type"));
            try {
                if (image) {
                    if (ImageIO.read(new ByteArrayInputStream(p.data)) == null) throw new IOException();
                } else {
                    Loader.loadPDF(p.data).close();
                }
            } catch (Exception e) {
                Http.json(ex, FAIL + (image ? "\"not an image\"}" : "\"not a PDF\"}"));
                return;
            }
            String id = server.store.save(p.data, image ? ".img" : ".pdf");
            if (!image) names.put(id, p.fileName.replaceAll("^.*[/\\\\]|\\.[^.]*$", "").replaceAll("[^A-Za-z0-9._-]", "_"));
            Http.json(ex, "{\"status\":\"1\",\"message\":\"ok\",\"file_name\":" + Http.q(id) + "}");
        } else if (path.equals("api/task/start")) {
            start(ex, new String(Http.body(ex), StandardCharsets.UTF_8));
        } else if (path.startsWith("api/task/files/")) {
            Http.file(ex, server.store, path.substring(15), "application/pdf");
        } else {
            Http.text(ex, 404, "not found");
        }
    }

    private void start(HttpExchange ex, String body) throws IOException {
        String name = Http.jsonValue(body, "name"), file = Http.jsonValue(body, "file_name");
        byte[] pdf = file == null || !names.containsKey(file) ? null : server.store.load(file);
        if (!tasks.contains(String.valueOf(Http.jsonValue(body, "id"))) || pdf == null) {
            Http.json(ex, FAIL + "\"no task or file\"}");
        } else if ("get-pdf-info".equals(name)) {
            Http.json(ex, "{\"status\":\"1\",\"message\":\"ok\"}");
        } else if ("sign-pdf".equals(name)) {
            String image = Http.jsonValue(body, "file");
            byte[] img = image == null || !image.endsWith(".img") ? null : server.store.load(image);
            if (img == null) {
                Http.json(ex, FAIL + "\"no image\"}");
                return;
            }
            float[] at = nums(Http.jsonValue(body, "position"), ",", 10), size = nums(Http.jsonValue(body, "size"), "x", 100);
            String id;
            try (PDDocument d = Loader.loadPDF(pdf)) {
                PDImageXObject x = PDImageXObject.createFromByteArray(d, img, "sign");
                int range = (int) nums(Http.jsonValue(body, "range"), ",", 1)[0];
                for (int i = 0; i < Math.max(1, Math.min(range, d.getNumberOfPages())); i++) {
                    PDPage page = d.getPage(i);
                    PDRectangle r = page.getCropBox();
                    try (PDPageContentStream cs = new PDPageContentStream(d, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                        cs.drawImage(x, r.getLowerLeftX() + at[0], r.getUpperRightY() - at[1] - size[1], size[0], size[1]);
                    }
                }
                id = server.store.save(Http.save(d), ".pdf");
            } catch (Exception e) {
                Http.json(ex, FAIL + "\"cannot sign\"}");
                return;
            }
            String link = Http.origin(ex) + ex.getHttpContext().getPath() + "api/task/files/" + id;
            Http.json(ex, "{\"status\":\"1\",\"message\":\"ok\",\"result\":{\"link\":" + Http.q(link)
                    + ",\"filename\":" + Http.q("Signed_" + names.get(file) + ".pdf") + "}}");
        } else {
            Http.json(ex, FAIL + "\"unknown task name\"}");
        }
    }

    /** The two numbers of s split at sep (a missing or bad one is dflt). */
    private static float[] nums(String s, String sep, float dflt) {
        float[] v = {dflt, dflt};
        String[] a = s == null ? new String[0] : s.split(sep);
        for (int i = 0; i < Math.min(2, a.length); i++) {
            try {
                v[i] = Float.parseFloat(a[i].trim());
            } catch (NumberFormatException e) {
                // keeps dflt
            }
        }
        return v;
    }
}
