// Stands in for the phone: boots the app from its manifest in Robolectric, with a host folder as its shared storage (the app's data kept in its hidden .phone-data between runs), and takes typed commands.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.QueuedWork;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
    private final BufferedReader in;
    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Thread> idleThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    private ShadowActivity.IntentForResult chooser;
    private Activity chooserFrom;
    private int toasts;

    public Phone(BufferedReader in, PrintStream out) {
        this.in = in;
        this.out = out;
    }

    /** args[0]: the host folder that is the phone's shared storage. Commands come from standard input. */
    public static void main(String[] args) {
        System.setProperty("phone.storage", new File(args.length > 0 ? args[0] : "storage").getAbsolutePath());
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("java.awt.headless", "true");
        Result r = new JUnitCore().run(Session.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The phone's life in Robolectric, which runs it as a test: storage, permissions, billing, the converters' server. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void on() throws Exception {
            Path dir = Files.createDirectories(Paths.get(System.getProperty("phone.storage")));
            ShadowEnvironment.setExternalStorageDirectory(dir); // before the app's Constants read it
            Application app = RuntimeEnvironment.getApplication();
            // Every permission the manifest requests is granted before the app starts. A real
            // phone from Android 6 on grants dangerous permissions only after the user accepts the
            // app's request at run time, so permission prompts and refusals never occur here.
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            BillingService.register(app);
            // On a real phone, frames follow the display's refresh on their own. Here nothing is
            // drawn or animated between commands unless settle, row or swipe moves the main
            // looper's clock on with idleFor.
            ShadowChoreographer.setPaused(true); // frames come as the clock moves on, one a step: a list scrolled while a finger is held at its edge lets the step end
            // The app's data (its settings among them) is kept between runs in a hidden folder of the storage.
            Path kept = dir.resolve(".phone-data"), data = app.getDataDir().toPath();
            copy(kept, data);
            ConverterServer server = ConverterServer.start();
            try {
                new Phone(new BufferedReader(new InputStreamReader(System.in)), System.out).run();
            } finally {
                server.stop();
                QueuedWork.waitToFinish(); // the settings' pending writes
                copy(data, kept);
            }
        }

        private static void copy(Path from, Path to) throws Exception {
            if (!Files.isDirectory(from)) return;
            try (Stream<Path> all = Files.walk(from)) {
                for (Path p : (Iterable<Path>) all::iterator) {
                    Path t = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(t);
                    else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Starts the launcher activity, prints the screen, then runs one command a line until quit or the end of input. */
    public void run() throws Exception {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        show();
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            out.println("> " + line);
            String[] w = line.trim().split(" +", 2);
            try {
                command(w[0], w.length > 1 ? w[1] : "");
                settle();
            } catch (NumberFormatException e) {
                out.println("not a number: " + e.getMessage());
            } catch (RuntimeException e) {
                out.println("the app failed: " + e);
            }
            if (stack.isEmpty()) {
                out.println("the app has closed");
                return;
            }
            show();
        }
    }

    private void command(String cmd, String arg) throws Exception {
        Activity top = top();
        String[] a = arg.split(" ", 2);
        View v;
        switch (cmd) {
            case "tap":
                if ((v = find(a[0], a.length > 1 ? Integer.parseInt(a[1].trim()) : 1)) != null) click(v);
                break;
            case "item":
                ViewGroup list = dropdown();
                for (View s : shown(true)) if (list == null && (s instanceof AbsListView || s instanceof RecyclerView)) list = (ViewGroup) s;
                int n = Integer.parseInt(arg);
                View row = list == null ? null : row(list, n - 1);
                if (row == null) out.println("no row " + n);
                else click((v = firstClickable(row)) != null ? v : row);
                break;
            case "type":
                // The field's whole text is replaced in one setText call. A real keyboard's input
                // method edits it a character at a time. A TextWatcher therefore sees a single
                // change, and the field is not given focus.
                if ((v = find(a[0], 1)) instanceof EditText) ((EditText) v).setText(a.length > 1 ? a[1] : "");
                else if (v != null) out.println(a[0] + " takes no text");
                break;
            case "button":
                for (View b : shown(false)) {
                    if (b instanceof TextView && ((TextView) b).getText().toString().equalsIgnoreCase(arg)) {
                        click(b);
                        return;
                    }
                }
                out.println("no dialog button or item: " + arg);
                break;
            case "nav":
                int id = arg.equals("home") ? android.R.id.home : app.getResources().getIdentifier(arg, "id", app.getPackageName());
                NavigationView nav = null;
                for (View s : shown(true)) {
                    if (s instanceof NavigationView) nav = (NavigationView) s;
                    Menu m = s instanceof Toolbar ? ((Toolbar) s).getMenu() : null; // an options item without an id name: by its title
                    for (int i = 0; id == 0 && m != null && i < m.size(); i++) if (arg.equals(String.valueOf(m.getItem(i).getTitle()))) id = m.getItem(i).getItemId();
                }
                if (id == 0) out.println("no such id or menu item: " + arg);
                else if (nav != null && nav.getMenu().findItem(id) != null) nav.getMenu().performIdentifierAction(id, 0);
                else shadowOf(top).clickMenuItem(id);
                break;
            case "swipe":
                String[] s = arg.split(" +");
                if (s.length < 3) out.println("swipe ID [N] DX DY");
                else if ((v = find(s[0], s.length > 3 ? Integer.parseInt(s[1]) : 1)) != null) swipe(v, Float.parseFloat(s[s.length - 2]), Float.parseFloat(s[s.length - 1]));
                break;
            case "choose":
                if (chooser == null) {
                    out.println("nothing asks for a file");
                } else {
                    // The chosen file comes back with RESULT_OK at once and goes to the activity
                    // that asked for it. On a real phone another app would be opened and would
                    // pick the file and send the answer.
                    shadowOf(chooserFrom).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(MediaStand.uri(new File(arg))));
                }
                chooser = null;
                break;
            case "back":
                List<Dialog> d = dialogs();
                if (chooser != null) shadowOf(chooserFrom).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
                else if (d.isEmpty()) top.onBackPressed();
                else d.get(d.size() - 1).onBackPressed();
                chooser = null;
                break;
            default:
                out.println("commands: tap ID [N], item N, type ID TEXT, button TEXT, nav ID, swipe ID [N] DX DY, choose PATH, back, quit");
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        // Android resolves an intent against the manifest and honours launch modes and flags such
        // as clearing the task. Here every start always builds and pushes a new instance of the
        // class named in the intent's component, so the intent must name a component.
        ActivityController<? extends Activity> next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.pause();
        stack.add(next.setup());
        if (below != null) below.stop();
    }

    /** Runs the app's pending work (background threads, the main looper, delayed posts) until nothing happens for 5 s of phone time. */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        // On a real phone, posts and delayed work on the main thread run as time passes. Here they
        // run only while this loop steps the main looper. It also stops after 60 s of host time
        // even if threads are still busy, so the next command can meet unfinished work.
        for (int quiet = 0; quiet < 50 && !stack.isEmpty() && System.currentTimeMillis() < end; ) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            for (Thread t : Thread.getAllStackTraces().keySet())
                busy |= !idleThreads.contains(t) && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View screen = top().getWindow().getDecorView(); // a drawer slides, and a dragged row settles, only as they are drawn
            if (screen.getWidth() > 0 && screen.getHeight() > 0) screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            busy |= follow();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(5);
        }
    }

    /** Starts the app's own activities that were asked for, prints what went to other apps, drops finished activities. */
    private boolean follow() throws ClassNotFoundException {
        boolean changed = false;
        // For an intent aimed outside this package, a real phone would open the matching app, or
        // throw ActivityNotFoundException when none matches. Here the intent is only printed. One
        // started for a result (requestCode 0 or more) is kept in chooser until choose or back
        // answers it.
        for (ShadowActivity.IntentForResult r; !stack.isEmpty() && (r = shadowOf(top()).getNextStartedActivityForResult()) != null; changed = true) {
            shadowOf(top()).getNextStartedActivity();
            ComponentName c = r.intent.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName())) {
                start(r.intent);
                continue;
            }
            out.println("sent: " + r.intent + (r.intent.getExtras() == null ? "" : " " + r.intent.getExtras()));
            if (r.requestCode >= 0) {
                chooser = r;
                chooserFrom = top();
                out.println("(answer it with: choose PATH)");
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().isFinishing()) continue;
            ActivityController<? extends Activity> done = stack.remove(i);
            if (i == stack.size()) {
                done.pause();
                if (i > 0) stack.get(i - 1).restart().resume();
                done.stop();
            }
            done.destroy();
            changed = true;
        }
        return changed;
    }

    /** The shown views of the top activity's open dialogs, the top one first, then (with activity) of the activity itself. */
    private List<View> shown(boolean activity) {
        List<View> all = new ArrayList<>();
        List<Dialog> open = dialogs();
        for (int i = open.size() - 1; i >= 0; i--) collect(open.get(i).findViewById(android.R.id.content), all);
        if (activity) collect(top().findViewById(android.R.id.content), all);
        return all;
    }

    private static void collect(View v, List<View> all) {
        if (v == null || !v.isShown()) return;
        all.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), all);
    }

    /** The top activity's open dialogs, oldest first. */
    private List<Dialog> dialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == top()) open.add(d);
        }
        return open;
    }

    /** The list of a shown spinner's open dropdown, or null. */
    private ListView dropdown() {
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup"); // AppCompat's spinner too shows its dropdown through the platform's
            popup.setAccessible(true);
            for (View v : shown(true)) {
                Object p = v instanceof Spinner ? popup.get(v) : null;
                if (p instanceof ListPopupWindow && ((ListPopupWindow) p).isShowing()) return ((ListPopupWindow) p).getListView();
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Scrolls the list until its row i (counted from 0 in the whole list) is shown and returns it; null when there is no such row. */
    private static View row(ViewGroup list, int i) {
        if (list instanceof RecyclerView) {
            RecyclerView r = (RecyclerView) list;
            if (i < 0 || r.getAdapter() == null || i >= r.getAdapter().getItemCount()) return null;
            r.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecyclerView.ViewHolder h = r.findViewHolderForAdapterPosition(i);
            return h == null ? null : h.itemView;
        }
        AbsListView a = (AbsListView) list;
        if (i < 0 || i >= a.getCount()) return null;
        a.setSelection(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a.getChildAt(i - a.getFirstVisiblePosition());
    }

    private View find(String name, int n) {
        for (View v : shown(true)) if (name.equals(name(v)) && --n == 0) return v;
        out.println(name.equals("field") || app.getResources().getIdentifier(name, "id", app.getPackageName()) != 0 ? name + " is not on the screen" : "no such id: " + name);
        return null;
    }

    /** A view's id name; "field" for a text field without one. */
    private String name(View v) {
        String id = idName(v.getId());
        return id == null && v instanceof EditText ? "field" : id;
    }

    /** A finger down on the middle of the view, moved by dx, dy in steps of at most 10 pixels 10 ms apart, then lifted: sent through its window's activity or dialog. */
    private static void swipe(View v, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 10));
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= steps + 1; i++) {
            float f = Math.min(i, steps) / (float) steps;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + dx * f, y + dy * f, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Taps a view as a finger would: the first clickable view at or above it, or the list row it is in. */
    private static void click(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.isClickable()) {
                p.performClick();
                return;
            }
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int at = list.getPositionForView(p);
                list.performItemClick(p, at, list.getItemIdAtPosition(at));
                return;
            }
        }
    }

    private static View firstClickable(View v) {
        if (v.isClickable()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = firstClickable(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    private void show() {
        out.println("== " + top().getClass().getSimpleName());
        print(top().findViewById(android.R.id.content), "");
        for (Dialog d : dialogs()) {
            out.println("-- dialog");
            print(d.findViewById(android.R.id.content), "  ");
        }
        ListView drop = dropdown();
        if (drop != null) {
            out.println("-- dropdown");
            print(drop, "  ");
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
    }

    private void print(View v, String pre) {
        if (v == null || !v.isShown()) return;
        String id = name(v), text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : "";
        CharSequence hint = v instanceof EditText && text.isEmpty() ? ((EditText) v).getHint() : null;
        if (!text.isEmpty() || id != null && (v.isClickable() || !(v instanceof ViewGroup)))
            out.println(pre + (id == null ? "" : id) + (v instanceof CompoundButton ? ((CompoundButton) v).isChecked() ? " [x]" : " [ ]" : "")
                    + (text.isEmpty() ? "" : (id == null ? "\"" : ": \"") + text + "\"") + (hint == null ? "" : " hint: \"" + hint + "\""));
        if (v instanceof Toolbar && ((Toolbar) v).getNavigationIcon() != null) out.println(pre + "nav home");
        if (v instanceof NavigationView) {
            Menu m = ((NavigationView) v).getMenu();
            for (int i = 0; i < m.size(); i++) out.println(pre + "nav " + idName(m.getItem(i).getItemId()) + ": \"" + m.getItem(i).getTitle() + "\"");
            return;
        }
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        boolean list = g instanceof AbsListView || g instanceof RecyclerView;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            int at = !list ? 0 : g instanceof RecyclerView ? ((RecyclerView) g).getChildAdapterPosition(c) : ((AbsListView) g).getPositionForView(c);
            if (at < 0) continue; // a row on its way out
            if (list) out.println(pre + "#" + (at + 1));
            print(c, list ? pre + "  " : pre);
        }
    }

    private String idName(int id) {
        try {
            return id == View.NO_ID || id >>> 24 == 0 ? null : app.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
