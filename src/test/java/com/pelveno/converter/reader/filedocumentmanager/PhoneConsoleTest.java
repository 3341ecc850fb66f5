package com.pelveno.converter.reader.filedocumentmanager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelveno.converter.reader.filedocumentmanager.utility.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import standin.Phone;

public class PhoneConsoleTest extends AppTestCase {

    @Test
    public void aNewUserReachesTheMenuTheDrawerAndSeeAll() throws Exception {
        SharedPreferencesUtil.addRecentFileList(Robolectric.buildActivity(Activity.class).create().get(), pdf("a.pdf", "a").toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Phone(new BufferedReader(new StringReader("tap btnGetStarted\ntap seeall_tv\nback\nnav home\ntap nosuch\nquit\ntap btnGetStarted\n")),
                new PrintStream(bytes, true)).run();
        String out = bytes.toString();
        for (String seen : new String[]{"== StartUpActivity\n", "btnGetStarted\n", "> tap btnGetStarted\n== MainMenuActivity\n",
                "reader_tv: \"PDF Reader\"", "protect_pdf_tv: \"Protect PDF\"", "seeall_tv: \"See all\"",
                "> tap seeall_tv\n== RecentAllActivity\n", "#1\n", "filename: \"a.pdf\"", "> back\n== MainMenuActivity\n",
                "nav clear_history: \"Clear history\"", "nav in_app_purchase: \"Remove ads\"",
                "> tap nosuch\nno such id: nosuch\n== MainMenuActivity\n"}) {
            assertTrue(seen + " in:\n" + out, out.contains(seen));
        }
        assertTrue(out.endsWith("Remove ads\"\n")); // quit ends the session
    }
}
