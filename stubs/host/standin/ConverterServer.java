// Part of the stand-in for the converters' web services: the local HTTP server that hosts every service.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class ConverterServer {
    public static final String SETTING = "pdfmanager.converters";

    public final Http.Store store;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private ConverterServer() throws IOException {
        store = new Http.Store();
        // Listens only on the loopback address, on a port the system picks, and serves each site
        // under a path named after its host instead of on that host.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setExecutor(pool);
        add("www.pdftowordconverter.org", new InstantService(this, "docx"));
        add("www.pdftoexcel.com", new InstantService(this, "xlsx"));
        add("www.convertpdftopowerpoint.com", new InstantService(this, "pptx"));
        add("s2.aconvert.com", new PdfToJpgService(this));
        add("www.pdfaid.com", new PdfAidService(this));
        add("docupub.com", new PptToPdfService(this));
        add("www.pdfprotectfree.com", new ProtectService(this));
        add("lightpdf.com", new ESignService(this));
        add("www.sodapdf.com", new UnlockService(this));
    }

    /** Starts the server on a free local port and points the app's converters at it. */
    public static ConverterServer start() throws IOException {
        ConverterServer s = new ConverterServer();
        s.http.start();
        System.setProperty(SETTING, s.baseUrl());
        return s;
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        System.clearProperty(SETTING);
        try (Stream<Path> w = Files.walk(store.dir)) {
            w.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // left for the system's temp cleaner
        }
    }

    // A service's unexpected error becomes a 500 reply instead of a dropped connection.
    private void add(String host, final HttpHandler h) {
        http.createContext("/" + host + "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    h.handle(ex);
                } catch (Exception e) {
                    try {
                        Http.text(ex, 500, "error");
                    } catch (Exception ignored) {
                        ex.close();
                    }
                }
            }
        });
    }
}
