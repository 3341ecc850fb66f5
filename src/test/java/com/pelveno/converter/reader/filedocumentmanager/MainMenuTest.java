/*
 * Checks the start-up screen, the main menu's recent-file header, the "see all" list and the
 * navigation drawer's items. Recent files are added through SharedPreferencesUtil on one menu
 * instance, and then a new menu is started so its header reads the updated list. The same restart
 * after deleting a file shows that missing files drop out of both the header and the list.
 */
package com.pelveno.converter.reader.filedocumentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelveno.converter.reader.filedocumentmanager.activities.MainMenuActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.PdfViewActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.RecentAllActivity;
import com.pelveno.converter.reader.filedocumentmanager.activities.StartUpActivity;
import com.pelveno.converter.reader.filedocumentmanager.utility.Constants;
import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainMenuTest extends AppTestCase {

    @Test
    public void firstStartAsksOnceThenOpensTheMenu() {
        StartUpActivity first = start(StartUpActivity.class);
        assertTrue(first.findViewById(R.id.btnGetStarted).isShown());
        // On a first start the get-started button shows; tapping it opens the menu and finishes
        // the start-up screen.
        tap(first, R.id.btnGetStarted);
        MainMenuActivity menu = next(first, MainMenuActivity.class);
        // All seventeen tool tiles must be visible on the menu.
        for (int tile : new int[]{R.id.reader_tv, R.id.edit_tv, R.id.compress_tv, R.id.split_tv, R.id.merge_tv,
                R.id.rotate_tv, R.id.pdf_to_word_tv, R.id.pdf_to_excel_tv, R.id.pdf_to_ppt_tv, R.id.pdf_to_jpg_tv,
                R.id.word_to_pdf_tv, R.id.excel_to_pdf_tv, R.id.ppt_to_pdf_tv, R.id.jpg_to_pdf_tv, R.id.esign_tv,
                R.id.unlock_tv, R.id.protect_pdf_tv}) {
            assertTrue(menu.findViewById(tile).isShown());
        }
        assertTrue(first.isFinishing());

        // A second start finishes at once and forwards to the menu, so the get-started choice is
        // remembered.
        StartUpActivity again = start(StartUpActivity.class);
        assertTrue(again.isFinishing());
        next(again, MainMenuActivity.class);
    }

    @Test
    public void recentHeaderShowsTheNewestAndSeeAllListsThemAll() throws Exception {
        File older = pdf("older.pdf", "one");
        File newest = pdf("newest.pdf", "two");
        MainMenuActivity menu = start(MainMenuActivity.class);
        // Files are added oldest first; the last one added is the one the header shows.
        SharedPreferencesUtil.addRecentFileList(menu, older.toString());
        SharedPreferencesUtil.addRecentFileList(menu, newest.toString());
        // A new menu is started so the header reads the list as updated above.
        menu = start(MainMenuActivity.class);

        assertEquals(View.VISIBLE, menu.findViewById(R.id.recent_rl).getVisibility());
        assertEquals("newest.pdf", text(menu, R.id.recent_file_name_tv));
        // Files modified today show "Today," followed by two spaces and the 24-hour time, for
        // example "Today,  14:05".
        assertEquals("Today,  " + new SimpleDateFormat("HH:mm").format(new Date(newest.lastModified())),
                text(menu, R.id.recent_file_time_tv));
        assertNotNull(menu.findViewById(R.id.recent_iv).getBackground());

        tap(menu, R.id.recent_file_name_tv);
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), open.getComponent().getClassName());
        // The header opens the viewer with the file path itself as the intent data, without any
        // scheme.
        assertEquals(newest.toString(), open.getData().toString());

        tap(menu, R.id.seeall_tv);
        RecentAllActivity all = next(menu, RecentAllActivity.class);
        ListView list = all.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // The list is newest first, so the older file is at position 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("older.pdf", ((TextView) row.findViewById(R.id.filename)).getText().toString());
        // The size label is digits and dots, an optional space, an optional K or M, then B; for
        // example "532 B" or "1.2KB".
        assertTrue(((TextView) row.findViewById(R.id.filesize)).getText().toString().matches("[0-9.]+ ?[KM]?B"));

        // With the newest file deleted, the header falls back to the older one and the list drops
        // to a single entry.
        assertTrue(newest.delete());
        menu = start(MainMenuActivity.class);
        assertEquals("older.pdf", text(menu, R.id.recent_file_name_tv));
        all = start(RecentAllActivity.class);
        ListAdapter left = ((ListView) all.findViewById(R.id.list_view)).getAdapter();
        assertEquals(1, left.getCount());
    }

    @Test
    public void drawerClearsHistoryShowsStorageAndShares() throws Exception {
        MainMenuActivity menu = start(MainMenuActivity.class);
        SharedPreferencesUtil.addRecentFileList(menu, pdf("a.pdf", "a").toString());
        menu = start(MainMenuActivity.class);

        DrawerLayout drawer = menu.findViewById(R.id.drawer);
        // The home button opens the drawer.
        menu.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        for (int frame = 0; frame < 40; frame++) { // the drawer slides as it is drawn
            drawer.computeScroll();
            idle();
        }
        // Forty animation frames are enough for the drawer to report itself open.
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        NavigationView nav = menu.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.clear_history, 0);
        idle();
        // Clearing the history hides the recent header.
        assertEquals(View.GONE, menu.findViewById(R.id.recent_rl).getVisibility());

        nav.getMenu().performIdentifierAction(R.id.storage_path, 0);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The storage item's dialog shows the output folder path as its message.
        assertEquals(Constants.MY_DIR, shadowOf(dialog).getMessage().toString());

        nav.getMenu().performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text ends with the app's package name, and the rate link ends with "id=" plus
        // that name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(menu.getPackageName()));

        nav.getMenu().performIdentifierAction(R.id.rate_us, 0);
        Intent rate = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getData().toString().endsWith("id=" + menu.getPackageName()));
    }
}
