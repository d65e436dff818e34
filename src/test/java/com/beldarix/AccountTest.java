/*
 * Robolectric tests that drive the app's login, register, feedback, my-tab, settings, night-mode,
 * font and other-source screens against a stub HTTP server. They check stored preferences, toasts,
 * started intents and the server's state files. Before each test, setUp calls freshServer and app
 * from TestSupport. Time is advanced by hand: later moves the main looper's clock, tap and press
 * space out taps so the app's tap guards let them through, and until polls a condition while
 * moving time. The screen is fixed at 360x640 dp, xhdpi, so list rows such as the fifth font row
 * are laid out and reachable through getChildAt.
 */
package com.beldarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.beldarix.activity.AboutActivity;
import com.beldarix.activity.BookDetailsActivity;
import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.FeedBackActivity;
import com.beldarix.activity.LoginActivity;
import com.beldarix.activity.MianZeActivity;
import com.beldarix.activity.NightModeActivity;
import com.beldarix.activity.OtherSourceActivity;
import com.beldarix.activity.ReadActivity;
import com.beldarix.activity.RegisterActivity;
import com.beldarix.activity.SettingActivity;
import com.beldarix.activity.SettingFontActivity;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.SettingFont;
import com.beldarix.db.EBookHelper;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.ReadFontUtils;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.server.StubServer;

import static com.beldarix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Login, register/bind, feedback, the my tab, settings, night-mode schedule, reader fonts, other sources. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        freshServer();
        app();
    }

    // ------------------------------------------------------------------ helpers

    /** Lets the app's clock run (its delayed messages), then the looper. */
    private static void later(long ms) throws Exception {
        // For example, later(1000) runs a message the app posted with a 1000 ms delay, but not one
        // posted with a 1500 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        runFor(20);
    }

    /** A user's tap, a second of the app's clock after the last (its delayed messages run). */
    private static void tap(View v) throws Exception {
        // The second of clock before the tap lets the app's interval checks on the looper clock
        // pass. The assertion requires a click listener, except for toggles, whose performClick
        // returns false when only a checked-change listener is set.
        later(1000);
        assertTrue(v.performClick() || v instanceof CompoundButton);
        later(20);
    }

    /** A tap on a button DoubleClick guards: it drops taps within 800 ms (real time) of the last. */
    private static void press(View v) throws Exception {
        // Waits 810 ms of real time, just past the 800 ms guard; toasts are reset so that toast()
        // afterwards reflects only this press.
        runFor(810);
        ShadowToast.reset();
        tap(v);
    }

    private static void until(String what, Callable<Boolean> condition) throws Exception {
        // Passes waitFor a limit of 15000 and the condition's description; each check first moves
        // the app's clock 50 ms so replies posted to the looper can arrive.
        waitFor(what, 15000, () -> {
            later(50);
            return condition.call();
        });
    }

    private static String text(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    private static void type(Activity a, String id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String stateFile(String name) throws Exception {
        // Reads a file the stub server keeps in its state directory; a file not yet written reads
        // as empty text, which the tests use to show that nothing was sent.
        File f = new File(StubServer.running().stateDir(), name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The main screen as the app opens it: the shelf signs in as a guest. */
    private static ActivityController<EBookActivity> mainAsGuest() throws Exception {
        // setup takes the activity through create, start and resume; the wait then ends once a
        // non-empty token is stored.
        ActivityController<EBookActivity> c = Robolectric.buildActivity(EBookActivity.class).setup();
        until("guest sign-in", () -> SharedPreferencesUtils.getToken(c.get()).length() > 0);
        return c;
    }

    /** My tab, "login now", confirm: the login screen the app starts. */
    private static LoginActivity loginFromMyTab(EBookActivity main) throws Exception {
        // Tab three is the my tab; its login row opens a confirm dialog whose dialog_switch button
        // closes the dialog and starts the login screen.
        tap(view(main, "RelativeLayout_label_three"));
        tap(view(main, "tvImmLogin"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(ResourceUtil.getIdResId(main, "dialog_switch")));
        assertFalse(dialog.isShowing());
        return open(LoginActivity.class, nextStarted(LoginActivity.class));
    }

    private static SettingActivity settings() {
        // A resumed settings screen built directly, not reached through the my tab.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** The reader at book 1001, opened as a book page's "read" message opens it. */
    private static ActivityController<ReadActivity> reader() throws Exception {
        // Builds the book page for book 1001 and hands it a read message as the page's bridge
        // would, with no reply callback.
        BookDetailsActivity details = open(BookDetailsActivity.class, new Intent().putExtra("aname", "灯塔守望者")
                .putExtra("url", "http://app.ebook.example/info.php?aid=1001"));
        details.request("{\"act\":\"read\",\"aid\":\"1001\",\"cid\":\"100101\",\"checkcase\":\"1\",\"cname\":\"\"}", null);
        // A one-element array, so the lambda can store the intent it finds while the variable
        // stays effectively final.
        final Intent[] next = new Intent[1];
        until("reader started", () -> (next[0] = nextStarted(ReadActivity.class)) != null);
        ActivityController<ReadActivity> c = Robolectric.buildActivity(ReadActivity.class, next[0]).setup();
        ReadActivity r = c.get();
        // Waits until a chapter is set and no load is in flight, so the reader's views are ready
        // to tap.
        until("chapter loaded", () -> r.getPageFactory().getCurrentChapter() != null && !r.getPageFactory().isLoading());
        return c;
    }

    // ------------------------------------------------------------------ one test a job

    @Test
    public void memberLoginStoresTokenAndSessionAndReloadsTheShelf() throws Exception {
        ActivityController<EBookActivity> c = mainAsGuest();
        EBookActivity main = c.get();
        // Kept to show that the member login replaces the guest token.
        String guestToken = SharedPreferencesUtils.getToken(main);
        LoginActivity login = loginFromMyTab(main);
        assertEquals("登录", text(login, "topName"));
        type(login, "edit_name", "demo");
        type(login, "edit_pass", "demo123");
        press(view(login, "login"));
        until("login screen closes", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(SharedPreferencesUtils.getLogin(main));
        assertFalse(SharedPreferencesUtils.getYouke(main));
        assertEquals("demo", SharedPreferencesUtils.getName(main));
        assertNotEquals(guestToken, SharedPreferencesUtils.getToken(main));
        // The server's session cookie is stored as "SID=..."; a reply without the cookie is
        // covered by aLoginReplyWithoutASessionCookieStillLogsIn.
        assertTrue(SharedPreferencesUtils.getSession(main).startsWith("SID="));
        // the broadcast reloads the shelf with the new token and session: demo's two books
        EBookHelper db = new EBookHelper(main);
        // The shelf reloads in the background, so the database is polled rather than read once.
        until("demo's shelf", () -> db.getBookcase().size() == 2);
        List<String> names = new ArrayList<>();
        for (BookDesc b : db.getBookcase()) {
            names.add(b.getBookname());
        }
        assertTrue(names.toString(), names.contains("山城茶馆") && names.contains("灯塔守望者"));
        c.pause().resume();   // back on the main screen
        assertEquals("demo", text(main, "uesr_name"));
        // A member sees no login row but does see the switch-account row; a guest sees the
        // reverse, as myTabShowsTheGuestAndItsRowsOpenTheirScreens checks.
        assertEquals(View.GONE, view(main, "tvImmLogin").getVisibility());
        assertEquals(View.VISIBLE, view(main, "layout4").getVisibility());
        tap(view(main, "layout4"));   // switch account: the same dialog, then the login screen titled so
        tap(ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getIdResId(main, "dialog_switch")));
        assertEquals("切换账号", nextStarted(LoginActivity.class).getStringExtra("atyTitle"));
        // The switch flag stays set once the switch flow has started the login screen.
        assertTrue(SharedPreferencesUtils.getNorSwitchUser(main));
    }

    @Test
    public void guestBindsANameThenIsLoggedInUnderIt() throws Exception {
        EBookActivity main = mainAsGuest().get();
        LoginActivity login = loginFromMyTab(main);
        // The register row finishes the login screen before the register screen opens.
        tap(view(login, "register"));
        assertTrue(login.isFinishing());
        RegisterActivity reg = open(RegisterActivity.class, nextStarted(RegisterActivity.class));
        type(reg, "edit_name", "reader01");
        type(reg, "edit_pass", "pass01");
        press(view(reg, "register_button"));
        until("register screen closes", reg::isFinishing);
        assertEquals("reader01", SharedPreferencesUtils.getName(main));
        assertTrue(SharedPreferencesUtils.getLogin(main));
        assertFalse(SharedPreferencesUtils.getYouke(main));
        // the guest's own account got the name: no longer a guest, its device id kept
        String line = null;
        // accounts.txt holds one tab-separated account per line, with the name in field 1, the
        // device id in field 3 and the flag checked below in field 4. Lines with fewer than five
        // fields are skipped so these indexes are always present, and the last line with the name
        // wins.
        for (String l : stateFile("accounts.txt").split("\n")) {
            if (l.split("\t").length > 4 && l.split("\t")[1].equals("reader01")) {
                line = l;
            }
        }
        assertNotNull(line);
        assertEquals("0", line.split("\t")[4]);
        assertFalse(line.split("\t")[3].isEmpty());
    }

    @Test
    public void feedbackIsSentAndTheServersMessageShown() throws Exception {
        EBookActivity main = mainAsGuest().get();
        tap(view(main, "RelativeLayout_label_three"));
        tap(view(main, "layout1"));
        FeedBackActivity fb = open(FeedBackActivity.class, nextStarted(FeedBackActivity.class));
        // The comment and the contact; the contact is an 11-digit phone number, one of the
        // accepted forms.
        type(fb, "et_comment", "翻页太慢");
        type(fb, "et_info", "13812345678");
        press(view(fb, "button"));
        until("feedback screen closes", fb::isFinishing);
        assertTrue(toast(), toast().startsWith("感谢您的反馈"));
        // The stub records each suggestion as a tab-separated line, and the tabs on both sides pin
        // the comment and the contact as whole fields.
        assertTrue(stateFile("suggest.txt").contains("\t翻页太慢\t13812345678\t"));
    }

    @Test
    public void myTabShowsTheGuestAndItsRowsOpenTheirScreens() throws Exception {
        EBookActivity main = mainAsGuest().get();
        tap(view(main, "RelativeLayout_label_three"));
        String name = SharedPreferencesUtils.getName(main);
        // A guest's name carries the guest prefix, and the tab shows the same text.
        assertTrue(name, name.startsWith("游客"));
        assertEquals(name, text(main, "uesr_name"));
        assertEquals(View.VISIBLE, view(main, "tvImmLogin").getVisibility());
        assertEquals("a guest has no switch-account row", View.GONE, view(main, "layout4").getVisibility());
        tap(view(main, "layout1"));
        assertNotNull(nextStarted(FeedBackActivity.class));
        tap(view(main, "layout2"));
        assertNotNull(nextStarted(SettingActivity.class));
        tap(view(main, "layout3"));
        assertNull("no share settings (they come with the hidden top-menu config)",
                shadowOf(app()).getNextStartedActivity());
        tap(view(main, "tvImmLogin"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要登录其他账号吗？", ((TextView) dialog.findViewById(
                ResourceUtil.getIdResId(main, "content"))).getText().toString());
        tap(dialog.findViewById(ResourceUtil.getIdResId(main, "dialog_switch")));
        Intent login = nextStarted(LoginActivity.class);
        assertEquals("登录", login.getStringExtra("atyTitle"));
        // From the my tab, the login intent carries an empty type;
        // loginAsksForANameAndALetterOrDigitPasswordAndSaysWhenTheyAreWrong opens the screen with
        // type EBookUser instead.
        assertEquals("", login.getStringExtra("type"));
    }

    @Test
    public void settingsClearTheCacheKeepTheScreenOnAndOpenTheirScreens() throws Exception {
        EBookActivity main = mainAsGuest().get();
        tap(view(main, "RelativeLayout_label_three"));
        tap(view(main, "layout2"));
        SettingActivity set = open(SettingActivity.class, nextStarted(SettingActivity.class));
        // Writes 3072 bytes to the cache so the size shown is known: 3072 / 1024 = 3.00K.
        File junk = new File(set.getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[3072]);
        }
        tap(view(set, "layout1"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要清除所有缓存数据吗(3.00K)", shadowOf(ask).getMessage().toString());
        // In this dialog the negative button is the one that clears the cache, as the file's
        // removal shows.
        tap(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(junk.exists());
        assertEquals("清除缓存成功", toast());
        tap(view(set, "toggleBtn"));
        assertTrue(SharedPreferencesUtils.getScreenStatus(set));
        // The rows in order and the screens they must start; each tap's intent is taken from the
        // app's queue of started activities.
        String[] rows = {"layout2", "layout3", "layout4", "layout5"};
        Class<?>[] screens = {NightModeActivity.class, AboutActivity.class, SettingFontActivity.class, MianZeActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tap(view(set, rows[i]));
            Intent next = shadowOf(app()).getNextStartedActivity();
            assertEquals(rows[i], screens[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void nightScheduleIsSavedAndShownOnTheSettingsRow() throws Exception {
        ActivityController<SettingActivity> sc = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity set = sc.get();
        // The row reads as off before any schedule is set.
        assertEquals("关闭", text(set, "tv_close"));
        tap(view(set, "layout2"));
        ActivityController<NightModeActivity> nc =
                Robolectric.buildActivity(NightModeActivity.class, nextStarted(NightModeActivity.class)).setup();
        NightModeActivity night = nc.get();
        assertEquals(View.GONE, view(night, "chioce").getVisibility());
        // Turning the switch on shows the time choices and saves the night setting at once.
        tap(view(night, "toggleBtn"));
        assertEquals(View.VISIBLE, view(night, "chioce").getVisibility());
        assertTrue(SharedPreferencesUtils.getSaveNight(night));
        // The "to" row shows the end-time picker and hides the start-time one.
        tap(view(night, "to"));
        TimePicker end = view(night, "timePic2");
        assertEquals(View.VISIBLE, end.getVisibility());
        assertEquals(View.GONE, view(night, "timePic1").getVisibility());
        // Setting the picker alone updates both the label and the stored end time; there is no
        // confirm step.
        end.setHour(7);
        end.setMinute(30);
        assertEquals("07:30", text(night, "time2"));
        assertEquals("07:30", SharedPreferencesUtils.getTo(night));
        tap(view(night, "iv_back"));
        // The night screen is finished and torn down before the settings screen is checked, as
        // when the user goes back.
        nc.pause().stop().destroy();
        assertEquals("2", SharedPreferencesUtils.getType(set));
        sc.pause().resume();
        // 22:00 is the start time, which this test never changed; after pause and resume the row
        // shows start-end, and the stored type is "2".
        assertEquals("22:00-07:30", text(set, "tv_close"));
    }

    @Test
    public void fontIsDownloadedChosenAndGivenToTheReader() throws Exception {
        SettingActivity set = settings();
        tap(view(set, "layout4"));
        SettingFontActivity fonts = open(SettingFontActivity.class, nextStarted(SettingFontActivity.class));
        ListView list = view(fonts, "lv");
        assertEquals("字体设置", text(fonts, "title"));
        // Server fonts arrive after the four built-in entries, so a count above 4 means the list
        // has loaded.
        until("the server's fonts", () -> list.getCount() > 4);
        assertEquals("系统默认字体", ((SettingFont) list.getItemAtPosition(0)).getFullname());
        SettingFont first = (SettingFont) list.getItemAtPosition(4);   // the first server font, after 4 built-ins
        // The fifth row on screen; it matches adapter position 4 because the list has not
        // scrolled.
        View row = list.getChildAt(4);
        tap(row.findViewById(ResourceUtil.getIdResId(fonts, "ll_download")));
        TextView percent = row.findViewById(ResourceUtil.getIdResId(fonts, "tv_percent"));
        until("download finished", () -> "下载完成".equals(percent.getText().toString()));
        File font = new File(FileUtils.getFontRecordDir(fonts), first.getPostscript());
        // The downloaded file's length must equal the size the server listed.
        assertEquals(first.getSize(), font.length());
        until("the font file closed", () -> {
            // Lists this process's open descriptors under Linux /proc and waits until none of them
            // links to the font file, meaning the download stream is closed.
            for (File fd : new File("/proc/self/fd").listFiles()) {
                try {
                    if (Files.readSymbolicLink(fd.toPath()).equals(font.getCanonicalFile().toPath())) {
                        return false;
                    }
                } catch (java.io.IOException gone) {   // the listing's own descriptor
                }
            }
            return true;
        });
        // Choosing the font stores its file name and makes the reader's typeface something other
        // than the default.
        tap(row.findViewById(ResourceUtil.getIdResId(fonts, "ll_check")));
        assertEquals(first.getPostscript(), SharedPreferencesUtils.getCheckFontfileName(fonts));
        assertNotSame(Typeface.DEFAULT, ReadFontUtils.getInstance().getTypeface(fonts));
        // Row 1, a built-in entry, is chosen next, and its stored file name and non-default
        // typeface are checked as well.
        tap(list.getChildAt(1).findViewById(ResourceUtil.getIdResId(fonts, "ll_check")));
        assertEquals("fzxkt.ttf", SharedPreferencesUtils.getCheckFontfileName(fonts));
        assertNotSame(Typeface.DEFAULT, ReadFontUtils.getInstance().getTypeface(fonts));
    }

    @Test
    public void serverFontListReplacesTheCachedOneWhenItHasMoreFonts() throws Exception {
        File dir = Files.createTempDirectory("server-fonts").toFile();
        // Points the stub server's font list at this temporary folder; the property is cleared in
        // finally so other tests see the usual list.
        System.setProperty("stub.server.fonts", dir.getPath());
        try {
            File state = StubServer.running().stateDir();
            Files.write(new File(dir, "alpha.ttf").toPath(), new byte[]{1});
            Files.write(new File(dir, "beta.ttf").toPath(), new byte[]{2});
            // Restarted on the same state directory, so only the font folder differs between runs.
            StubServer.stop();
            StubServer.start(state);
            SettingActivity set = settings();
            tap(view(set, "layout4"));
            ListView fresh = view(open(SettingFontActivity.class, nextStarted(SettingFontActivity.class)), "lv");
            // Four built-ins plus alpha and beta make 6; one more server font must grow the list
            // to 7, which shows that the longer server list replaces the cached one.
            until("4 built-in fonts and the server's 2", () -> fresh.getCount() == 6);

            Files.write(new File(dir, "gamma.ttf").toPath(), new byte[]{3});
            StubServer.stop();
            StubServer.start(state);
            tap(view(set, "layout4"));
            ListView next = view(open(SettingFontActivity.class, nextStarted(SettingFontActivity.class)), "lv");
            until("the font added on the server", () -> next.getCount() == 7);
            // The added font comes last, at position 6.
            assertEquals("gamma.ttf", ((SettingFont) next.getItemAtPosition(6)).getPostscript());
        } finally {
            System.clearProperty("stub.server.fonts");
        }
    }

    @Test
    public void aDownloadedFontsRowShowsTheSizeOfTheFontThatTakesItsPlace() throws Exception {
        File dir = Files.createTempDirectory("server-fonts").toFile();
        System.setProperty("stub.server.fonts", dir.getPath());
        try {
            File state = StubServer.running().stateDir();
            Files.write(new File(dir, "beta.ttf").toPath(), new byte[]{2});
            StubServer.stop();
            StubServer.start(state);
            SettingActivity set = settings();
            tap(view(set, "layout4"));
            SettingFontActivity fonts = open(SettingFontActivity.class, nextStarted(SettingFontActivity.class));
            ListView list = view(fonts, "lv");
            // Four built-ins plus beta make 5, so beta sits at position 4.
            until("the server's font", () -> list.getCount() == 5);
            tap(list.getChildAt(4).findViewById(ResourceUtil.getIdResId(fonts, "ll_download")));
            // beta.ttf holds one byte, so a length of 1 means the download is complete.
            until("beta downloaded", () -> new File(FileUtils.getFontRecordDir(fonts), "beta.ttf").length() == 1);

            Files.write(new File(dir, "alpha.ttf").toPath(), new byte[]{1});   // listed ahead of beta
            StubServer.stop();
            StubServer.start(state);
            tap(view(set, "layout4"));
            SettingFontActivity next = open(SettingFontActivity.class, nextStarted(SettingFontActivity.class));
            ListView rows = view(next, "lv");
            until("alpha ahead of beta", () -> rows.getCount() == 6);
            // Extra clock time lets the rows bind their views before they are read.
            later(100);
            View row = rows.getChildAt(4);
            assertEquals("alpha.ttf", ((SettingFont) rows.getItemAtPosition(4)).getPostscript());
            // Position 4 now holds alpha, not the downloaded beta, so the row must show alpha's
            // size rather than beta's download progress.
            assertEquals(View.VISIBLE, row.findViewById(ResourceUtil.getIdResId(next, "tv_font_file_size")).getVisibility());
            assertEquals(View.GONE, row.findViewById(ResourceUtil.getIdResId(next, "tv_percent")).getVisibility());
        } finally {
            System.clearProperty("stub.server.fonts");
        }
    }

    @Test
    public void otherSourcesOfTheOpenBookAreListed() throws Exception {
        ReadActivity r = reader().get();
        tap(view(r, "tv_other_source"));
        Intent next = nextStarted(OtherSourceActivity.class);
        assertEquals("1001", next.getStringExtra("bookid"));
        OtherSourceActivity sources = open(OtherSourceActivity.class, next);
        ListView list = view(sources, "lv");
        // The stub returns two sources for book 1001.
        until("the sources", () -> list.getCount() == 2);
        assertEquals("共搜索到2个网站", text(sources, "tv_website"));
        // Builds row 0 straight from the adapter, so the check does not depend on the list having
        // been laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("第三章 天亮以后", ((TextView) row.findViewById(
                ResourceUtil.getIdResId(sources, "tv_chapter_name"))).getText().toString());
        tap(row);
        assertTrue(sources.isFinishing());

        // With the server stopped, a second sources screen opened from the same intent must toast
        // the load failure; the first screen serves only to look up the string.
        StubServer.stop();
        open(OtherSourceActivity.class, next);
        until("the failure is told", () -> sources.getString(ResourceUtil.getStringId(sources, "get_data_fail")).equals(toast()));
    }

    // ------------------------------------------------------------------ rules, branches, error paths

    @Test
    public void keepScreenOnFromTheReadersSettingsHoldsTheReadersScreen() throws Exception {
        ActivityController<ReadActivity> c = reader();
        ReadActivity r = c.get();
        int keep = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(0, r.getWindow().getAttributes().flags & keep);
        tap(view(r, "tv_more_setting"));
        SettingActivity set = open(SettingActivity.class, nextStarted(SettingActivity.class));
        // Turns keep-screen-on on from the settings screen the reader opened; the reader applies
        // it when resumed, hence the pause and resume.
        tap(view(set, "toggleBtn"));
        c.pause().resume();
        assertEquals(keep, r.getWindow().getAttributes().flags & keep);
    }

    @Test
    public void loginAsksForANameAndALetterOrDigitPasswordAndSaysWhenTheyAreWrong() throws Exception {
        // Opened directly as the member login, not from the my tab.
        LoginActivity login = open(LoginActivity.class, new Intent().putExtra("type", "EBookUser").putExtra("atyTitle", "会员登录"));
        // Each case is a name, a password and the expected toast: an empty name, an empty
        // password, and a password containing a dash.
        String[][] cases = {{"", "demo123", "请输入用户名"}, {"demo", "", "请输入用户密码"}, {"demo", "demo-123", "密码只能输入字母和数字"}};
        for (String[] c : cases) {
            type(login, "edit_name", c[0]);
            type(login, "edit_pass", c[1]);
            press(view(login, "login"));
            assertEquals(c[2], toast());
            assertTrue("nothing sent", view(login, "login").isEnabled());
        }
        type(login, "edit_name", "demo");
        type(login, "edit_pass", "wrong1");
        press(view(login, "login"));
        // A well-formed form with the wrong password reaches the server, whose refusal is toasted;
        // the screen stays open and no login is stored.
        until("the server's no", () -> "用户名或密码错误".equals(toast()));
        assertTrue(view(login, "login").isEnabled());
        assertFalse(login.isFinishing());
        assertFalse(SharedPreferencesUtils.getLogin(login));
    }

    @Test
    public void aLoginReplyWithoutASessionCookieStillLogsIn() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent().putExtra("type", "EBookUser").putExtra("atyTitle", "会员登录"));
        // Makes the stub answer the login without a session cookie; the property is cleared in
        // finally.
        System.setProperty("stub.server.nocookie", "1");
        try {
            type(login, "edit_name", "demo");
            type(login, "edit_pass", "demo123");
            press(view(login, "login"));
            until("login screen closes", login::isFinishing);
            assertTrue(SharedPreferencesUtils.getLogin(login));
        } finally {
            System.clearProperty("stub.server.nocookie");
        }
    }

    @Test
    public void registerTakesNamesOf4To16LettersOrDigitsAndSucceedsOnAnEmptyErrmsg() throws Exception {
        RegisterActivity reg = open(RegisterActivity.class, new Intent());   // not a guest: a new account
        // Names of 3 and 17 characters fall outside 4-16, an underscore and a space are neither
        // letters nor digits, and "demo" is already taken.
        String[][] cases = {{"abc", "pass01", "用户名长度为4-16位"}, {"abcdefghijklmnopq", "pass01", "用户名长度为4-16位"},
                {"ab_cd", "pass01", "用户名只能输入字母和数字"}, {"abcd", "pa ss", "密码只能输入字母和数字"},
                {"demo", "pass01", "用户名已存在"}};   // the last from the server's errmsg
        for (String[] c : cases) {
            type(reg, "edit_name", c[0]);
            type(reg, "edit_pass", c[1]);
            press(view(reg, "register_button"));
            // Uses until rather than a direct check because the last case needs the server's
            // reply.
            until(c[2], () -> c[2].equals(toast()));
            assertTrue(view(reg, "register_button").isEnabled());
        }
        // Sixteen letters, the longest name allowed.
        type(reg, "edit_name", "abcdefghijklmnop");
        type(reg, "edit_pass", "pass01");
        press(view(reg, "register_button"));
        until("registered and logged in", reg::isFinishing);
        assertEquals("abcdefghijklmnop", SharedPreferencesUtils.getName(reg));
        assertTrue(SharedPreferencesUtils.getLogin(reg));
        // The stub records the new account, with its name bounded by tabs.
        assertTrue(stateFile("accounts.txt").contains("\tabcdefghijklmnop\t"));
    }

    @Test
    public void bindingATakenNameSaysSoAndKeepsTheGuest() throws Exception {   // bind code 5 (0: guestBindsANameThenIsLoggedInUnderIt)
        // A guest is signed in first, so the register screen binds the guest instead of creating a
        // new account.
        EBookActivity main = mainAsGuest().get();
        RegisterActivity reg = open(RegisterActivity.class, new Intent());
        type(reg, "edit_name", "demo");
        type(reg, "edit_pass", "pass01");
        press(view(reg, "register_button"));
        until("the server's code 5", () -> "该用户名已被注册".equals(toast()));
        assertTrue(view(reg, "register_button").isEnabled());
        assertFalse(reg.isFinishing());
        // The refused bind leaves the guest flag and the guest name untouched.
        assertTrue(SharedPreferencesUtils.getYouke(main));
        assertTrue(SharedPreferencesUtils.getName(main).startsWith("游客"));
    }

    @Test
    public void bindingWithTheServerDownSaysSoAndCanBeTriedAgain() throws Exception {
        mainAsGuest();
        RegisterActivity reg = open(RegisterActivity.class, new Intent());
        type(reg, "edit_name", "reader01");
        type(reg, "edit_pass", "pass01");
        // The server is stopped after the form is filled, so only the request itself fails.
        StubServer.stop();
        press(view(reg, "register_button"));
        until("the network message", () -> "请检查您的网络连接".equals(toast()));
        assertTrue(view(reg, "register_button").isEnabled());
    }

    @Test
    public void feedbackTakesAPhoneAQqNumberOrAnEmailAsTheContact() throws Exception {
        // Refused cases: no comment, no contact, a 4-digit number, and an address without a dot;
        // the accepted forms below are 5 digits and a full address.
        String[][] refused = {{"", "12345", "亲,请输入意见内容！"}, {"好", "", "亲,请留下联系方式!"},
                {"好", "1234", "亲，联系方式错误！"}, {"好", "reader@mail", "亲，联系方式错误！"}};
        FeedBackActivity fb = open(FeedBackActivity.class, new Intent());
        for (String[] c : refused) {
            type(fb, "et_comment", c[0]);
            type(fb, "et_info", c[1]);
            press(view(fb, "button"));
            assertEquals(c[2], toast());
        }
        // Extra time lets any request that slipped through reach the server before suggest.txt is
        // checked.
        runFor(300);
        assertFalse(fb.isFinishing());
        assertEquals("nothing sent", "", stateFile("suggest.txt"));
        for (String contact : new String[] {"12345", "reader@mail.com"}) {
            // A fresh screen for each accepted contact, since a successful send finishes the
            // screen.
            FeedBackActivity sent = open(FeedBackActivity.class, new Intent());
            type(sent, "et_comment", "好");
            type(sent, "et_info", contact);
            press(view(sent, "button"));
            until(contact + " sent", sent::isFinishing);
            assertTrue(stateFile("suggest.txt").contains("\t" + contact + "\t"));
        }
    }

    @Test
    public void anEmptyCacheIsReportedAsAlreadyOptimal() throws Exception {
        SettingActivity set = settings();
        // With nothing in the cache the prompt shows 0K, and confirming reports the cache as
        // already optimal.
        tap(view(set, "layout1"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要清除所有缓存数据吗(0K)", shadowOf(ask).getMessage().toString());
        tap(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("缓存已经达到最优", toast());
    }
}
