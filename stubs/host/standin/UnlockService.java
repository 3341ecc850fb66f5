// Part of the stand-in for the converters' web services: Unlock PDF (api/pdftools/unlock, api/pdftools/files/).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * POST BASE+"unlock", multipart: the PDF as part "file", the password as field "password" (may be empty).
 * Reply (HTTP 200, JSON): {"status":"1","message":"ok","link":"<absolute url>"} with the PDF without its protection,
 * or {"status":"0","message":"wrong password"} / {"status":"0","message":"not a PDF"}. An owner-only restriction is
 * removed whatever the password. GET BASE+"files/<id>.pdf" serves the result.
 */
public final class UnlockService implements HttpHandler {
    private final ConverterServer server;

    public UnlockService(ConverterServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = Http.rest(ex);
        if (path.equals("api/pdftools/unlock")) {
            Http.Form f = Http.form(ex);
            String pw = f.field("password") == null ? "" : f.field("password"), id;
            try (PDDocument d = open(f.file("file").data, pw)) {
                d.setAllSecurityToBeRemoved(true);
                id = server.store.save(Http.save(d), ".pdf");
            } catch (InvalidPasswordException e) {
                Http.json(ex, "{\"status\":\"0\",\"message\":\"wrong password\"}");
                return;
            } catch (Exception e) {
                Http.json(ex, "{\"status\":\"0\",\"message\":\"not a PDF\"}");
                return;
            }
            String link = Http.origin(ex) + ex.getHttpContext().getPath() + "api/pdftools/files/" + id;
            Http.json(ex, "{\"status\":\"1\",\"message\":\"ok\",\"link\":" + Http.q(link) + "}");
        } else if (path.startsWith("api/pdftools/files/") && path.endsWith(".pdf")) {
            Http.file(ex, server.store, path.substring(19), "application/pdf");
        } else {
            Http.text(ex, 404, "not found");
        }
    }

    /** Opens with the password, or with none when the file has no user password. */
    private static PDDocument open(byte[] pdf, String pw) throws IOException {
        try {
            return Loader.loadPDF(pdf, pw);
        } catch (InvalidPasswordException e) {
            if (pw.isEmpty()) throw e;
            return Loader.loadPDF(pdf, "");
        }
    }
}
