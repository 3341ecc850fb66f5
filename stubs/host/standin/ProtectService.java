// Part of the stand-in for the converters' web services: Protect PDF (Home/Upload, Home/StartConvert, Home/GetDownloadLink, UploadedFiles/).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

/** StartConvert encrypts the upload (AES-128, the password as user and owner password) into a zip of one PDF. */
public final class ProtectService implements HttpHandler {
    private final ConverterServer server;
    private final Map<String, String> uploads = new ConcurrentHashMap<>(), zips = new ConcurrentHashMap<>();

    public ProtectService(ConverterServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = Http.rest(ex);
        if (path.equals("Home/Upload")) {
            Http.Form f = Http.form(ex);
            Http.Part p = f.file("file");
            try {
                if (f.field("Id") == null) throw new IOException("no Id");
                Loader.loadPDF(p.data).close();
            } catch (Exception e) {
                Http.text(ex, 400, "false");
                return;
            }
            uploads.put(f.field("Id"), server.store.save(p.data, ".pdf"));
            Http.text(ex, 200, "true");
        } else if (path.equals("Home/StartConvert")) {
            Map<String, String> q = Http.query(ex);
            String id = q.get("Id"), pw = q.get("Lock_Password"), src = id == null ? null : uploads.get(id);
            if (src == null || pw == null || pw.isEmpty()) {
                Http.json(ex, "{\"msg\":\"Failed\"}");
                return;
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (PDDocument d = Loader.loadPDF(server.store.load(src)); ZipOutputStream z = new ZipOutputStream(zip)) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy(pw, pw, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                d.protect(policy);
                z.putNextEntry(new ZipEntry("protected.pdf"));
                z.write(Http.save(d));
                z.closeEntry();
            }
            zips.put(id, server.store.save(zip.toByteArray(), ".zip"));
            Http.json(ex, "{\"msg\":\"Started\"}");
        } else if (path.equals("Home/GetDownloadLink")) {
            String id = Http.query(ex).get("Id");
            Http.json(ex, id != null && zips.containsKey(id) ? "{\"msg\":\"True\"}" : "{\"msg\":\"False\"}");
        } else if (path.startsWith("UploadedFiles/")) {
            String[] a = path.split("/");
            String zip = a.length == 3 && a[2].equals(a[1] + ".zip") ? zips.get(a[1]) : null;
            if (zip == null) Http.text(ex, 404, "not found");
            else Http.file(ex, server.store, zip, "application/zip");
        } else {
            Http.text(ex, 404, "not found");
        }
    }
}
