// Part of the stand-in for the converters' web services: request parsing, replies, the file store and PDF text helpers.
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;

public final class Http {
    private static final SecureRandom RND = new SecureRandom();
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9._-]+");

    /** A file part of a multipart form. */
    public static final class Part {
        public final String fileName;
        public final byte[] data;
        Part(String fileName, byte[] data) { this.fileName = fileName; this.data = data; }
    }

    /** A parsed form: text fields and file parts, by field name. */
    public static final class Form {
        public final Map<String, String> fields = new HashMap<>();
        public final Map<String, Part> files = new HashMap<>();
        public String field(String name) { return fields.get(name); }
        public Part file(String name) { return files.get(name); }
    }

    /** Uploaded and produced files under a temp folder, named by ids the server issues. */
    public static final class Store {
        public final Path dir;
        /** Client-supplied keys (never used as paths) to ids or any value a service keeps. */
        public final Map<String, String> keys = new ConcurrentHashMap<>();
        public Store() throws IOException { dir = Files.createTempDirectory("standin"); }
        /** Saves data under a new id ending in ext (e.g. ".pdf"), returns the id. */
        public String save(byte[] data, String ext) throws IOException {
            String id = id(16) + ext;
            Files.write(dir.resolve(id), data);
            return id;
        }
        /** Writes data under an id the server issued earlier (e.g. a result name). */
        public void put(String id, byte[] data) throws IOException {
            if (!valid(id)) throw new IOException("bad id");
            Files.write(dir.resolve(id), data);
        }
        /** The path of a stored file, or null if id is not a valid id or nothing is stored under it. */
        public Path path(String id) {
            if (!valid(id)) return null;
            Path p = dir.resolve(id);
            return Files.isRegularFile(p) ? p : null;
        }
        public byte[] load(String id) throws IOException {
            Path p = path(id);
            return p == null ? null : Files.readAllBytes(p);
        }
    }

    private Http() {}

    public static boolean valid(String id) {
        return id != null && ID.matcher(id).matches() && !id.equals(".") && !id.equals("..");
    }

    /** A random id of n characters from [A-Za-z0-9]. */
    public static String id(int n) {
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(a.charAt(RND.nextInt(a.length())));
        return b.toString();
    }

    /** The request path after the service's context (its first segment), e.g. "upload.instant.php". */
    public static String rest(HttpExchange ex) {
        return ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
    }

    /** "http://" + the request's Host header (the address the client used), without a trailing slash. */
    public static String origin(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) h = "127.0.0.1:" + ex.getLocalAddress().getPort();
        return "http://" + h;
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    public static Map<String, String> query(HttpExchange ex) {
        return urlDecoded(ex.getRequestURI().getRawQuery());
    }

    public static Map<String, String> urlDecoded(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                m.put(k, v);
            }
        }
        return m;
    }

    /** The request's form: multipart/form-data or application/x-www-form-urlencoded. */
    public static Form form(HttpExchange ex) throws IOException {
        Form f = new Form();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] b = body(ex);
        if (type == null) return f;
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase().startsWith("multipart/") && bm.find()) {
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int p = indexOf(b, delim, 0);
            while (p >= 0) {
                int start = p + delim.length;
                if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
                int next = indexOf(b, delim, start);
                if (next < 0) break;
                int he = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (he >= 0 && he < next) {
                    String head = new String(b, start, he - start, StandardCharsets.UTF_8);
                    int end = next >= 2 && b[next - 2] == '\r' && b[next - 1] == '\n' ? next - 2 : next;
                    byte[] data = java.util.Arrays.copyOfRange(b, he + 4, Math.max(he + 4, end));
                    Matcher n = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head);
                    Matcher fn = Pattern.compile("(?i)filename=\"(.*?)\"\\s*(?:;|\\r|$)", Pattern.MULTILINE).matcher(head);
                    if (n.find()) {
                        if (fn.find()) f.files.put(n.group(1), new Part(fn.group(1), data));
                        else f.fields.put(n.group(1), new String(data, StandardCharsets.UTF_8));
                    }
                }
                p = next;
            }
        } else if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            f.fields.putAll(urlDecoded(new String(b, StandardCharsets.UTF_8)));
        }
        return f;
    }

    private static int indexOf(byte[] a, byte[] k, int from) {
        outer:
        for (int i = from; i <= a.length - k.length; i++) {
            for (int j = 0; j < k.length; j++) if (a[i + j] != k[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    /** A plain-text reply, exactly s (no trailing newline). */
    public static void text(HttpExchange ex, int status, String s) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** A 200 JSON reply. */
    public static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a stored file with the given type, or a 404 if the id is invalid or unknown. */
    public static void file(HttpExchange ex, Store store, String id, String type) throws IOException {
        byte[] d = store.load(id);
        if (d == null) text(ex, 404, "not found");
        else send(ex, 200, type, d);
    }

    /** s as a JSON string literal. */
    public static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** The first value of "key" in a JSON text (a string unescaped, or a bare number/literal), or null. */
    public static String jsonValue(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.+]+))").matcher(json);
        if (!m.find()) return null;
        if (m.group(1) == null) return m.group(2);
        return m.group(1).replaceAll("\\\\(.)", "$1");
    }

    /** The text of every page of a PDF (throws if it is not a readable PDF). */
    public static List<String> pageTexts(byte[] pdf) throws IOException {
        List<String> pages = new ArrayList<>();
        try (PDDocument d = Loader.loadPDF(pdf)) {
            PDFTextStripper s = new PDFTextStripper();
            for (int i = 1; i <= d.getNumberOfPages(); i++) {
                s.setStartPage(i);
                s.setEndPage(i);
                pages.add(s.getText(d));
            }
        }
        return pages;
    }

    /** s without the characters font can't encode (tabs become spaces). */
    public static String encodable(PDFont font, String s) {
        StringBuilder b = new StringBuilder();
        for (int cp : s.replace('\t', ' ').codePoints().toArray()) {
            String c = new String(Character.toChars(cp));
            try {
                font.encode(c);
                b.append(c);
            } catch (IllegalArgumentException | IOException e) {
                // dropped
            }
        }
        return b.toString();
    }

    public static PDType1Font helvetica() {
        return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    }

    /** The saved bytes of d. */
    public static byte[] save(PDDocument d) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        d.save(o);
        return o.toByteArray();
    }

    /** A new A4 PDF with the lines in Helvetica 11 pt, wrapped, dropping characters it can't encode. */
    public static byte[] textPdf(List<String> lines) throws IOException {
        PDType1Font font = helvetica();
        float size = 11, lead = 14, margin = 50, width = PDRectangle.A4.getWidth() - 2 * margin;
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            String rest = encodable(font, line);
            while (font.getStringWidth(rest) / 1000 * size > width) {
                int n = rest.length() - 1;
                while (n > 1 && font.getStringWidth(rest.substring(0, n)) / 1000 * size > width) n--;
                int sp = rest.lastIndexOf(' ', n);
                if (sp > 0) n = sp;
                out.add(rest.substring(0, n));
                rest = rest.substring(n).trim();
            }
            out.add(rest);
        }
        try (PDDocument d = new PDDocument()) {
            int perPage = (int) ((PDRectangle.A4.getHeight() - 2 * margin) / lead), i = 0;
            do {
                PDPage page = new PDPage(PDRectangle.A4);
                d.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
                    cs.beginText();
                    cs.setFont(font, size);
                    cs.setLeading(lead);
                    cs.newLineAtOffset(margin, PDRectangle.A4.getHeight() - margin);
                    for (int k = 0; k < perPage && i < out.size(); k++, i++) {
                        cs.showText(out.get(i));
                        cs.newLine();
                    }
                    cs.endText();
                }
            } while (i < out.size());
            return save(d);
        }
    }
}
