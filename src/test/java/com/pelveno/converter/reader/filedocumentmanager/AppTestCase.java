package com.pelveno.converter.reader.filedocumentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelveno.converter.reader.filedocumentmanager.activities.FileExploreSingleActivity;

import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.BillingService;
import standin.ConverterServer;
import standin.Http;

/** The app as a phone runs it: storage granted, the billing stand-in bound, the converters' server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;
    protected ConverterServer server;
    private HttpServer other;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        BillingService.register(app);
        // Constants keeps the storage of the JVM's first test: the phone's storage stays that folder.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Constants.PARENT_DIR));
        new File(Constants.MY_DIR).mkdirs();
        server = ConverterServer.start();
    }

    @After
    public void off() {
        server.stop();
        if (other != null) other.stop(0);
    }

    /** Points the converters at a server on this machine that answers every request with 200 and this body. */
    protected void convertersAnswer(String body) throws Exception {
        other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", ex -> Http.text(ex, 200, body));
        other.start();
        System.setProperty(ConverterServer.SETTING, "http://127.0.0.1:" + other.getAddress().getPort() + "/");
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    /** Starts the screen that {@code from} asked for, checking that it is of the given type. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        waitUntil("a screen started from " + from.getClass().getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    protected void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the tool's "select" button and picks the file in the app's file list; returns the screen that opens with it. */
    protected <T extends Activity> T pick(Activity tool, File file, Class<T> opens) {
        tap(tool, R.id.plus_tv);
        FileExploreSingleActivity picker = next(tool, FileExploreSingleActivity.class);
        ListView list = picker.findViewById(R.id.list_view);
        waitUntil("the file list", () -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (file.getName().equals(((TextView) row.findViewById(R.id.filename)).getText().toString())) {
                row.findViewById(R.id.row_file_rl).performClick();
                idle();
                return next(picker, opens);
            }
        }
        throw new AssertionError(file.getName() + " is not in the file list");
    }

    /** Taps download on a result screen and waits until the saved file is in the recent files. */
    protected File download(Activity screen, String name) {
        File out = new File(Constants.MY_DIR, name);
        tap(screen, R.id.download_rl);
        waitUntil(name, () -> String.valueOf(SharedPreferencesUtil.getAllRecentFile(screen)).contains(out.toString()));
        return out;
    }

    /** Waits for the tool's failure toast, then checks that its progress dialog is closed and no screen was opened. */
    protected void failed(Activity tool) {
        waitUntil("the failure", () -> "Fail  !!!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(tool).getNextStartedActivity());
    }

    /** Runs what is due on the main thread, with the clock moved a little for delayed posts. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the app's pending work (background threads, the main thread, delayed posts) until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the app's pending work for a second, for a job whose end shows nothing. */
    protected void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitUntil("a second", () -> System.currentTimeMillis() > end);
    }

    /** A PDF in the phone's storage, one page a text, its page content left uncompressed. */
    protected static File pdf(String name, String... pages) throws Exception {
        File file = new File(Constants.PARENT_DIR, name);
        try (PDDocument doc = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream s = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
                    s.beginText();
                    s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    s.newLineAtOffset(72, 700);
                    s.showText(text);
                    s.endText();
                }
            }
            doc.save(file);
        }
        return file;
    }
}
