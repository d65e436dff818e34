/*
 * Tests that run the splash and main activities against a test server, reset before each test.
 * They check the stored preferences, the recommendation rows in the database, the visible tab
 * fragment and the back-key exit. The static get helper sends its own HTTP request with the stored
 * token and session cookie. This confirms what the server holds for the signed-in user without
 * going through app code.
 */
package com.beldarix;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.WelcomeActivity;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.TopMenu;
import com.beldarix.db.EBookHelper;
import com.beldarix.fragment.EBookCase;
import com.beldarix.fragment.EBookCity;
import com.beldarix.fragment.EBookUser;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpManager;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import static com.beldarix.TestSupport.*;
import static org.junit.Assert.*;

/** Guest sign-in and silent re-login, the top-menu request, the main screen's tabs and the 2-second exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Application shared by the tests, taken anew in setUp after the server reset.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        freshServer();
        app = app();
    }

    @Test
    public void guestSignInAtLaunchStoresTokenSessionNameAndRecommendations() throws Exception {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        EBookHelper db = new EBookHelper(app);
        // Sign-in runs asynchronously, so this polls for up to 5000 ms until three recommendation
        // rows are stored.
        waitFor("recommendations", 5000, () -> db.getRecommendList().size() == 3);
        assertTrue(SharedPreferencesUtils.getYouke(app));
        assertFalse(SharedPreferencesUtils.getLogin(app));
        assertTrue(SharedPreferencesUtils.getName(app).startsWith("游客"));
        assertTrue(SharedPreferencesUtils.getSession(app).startsWith("SID="));
        // Asks for the bookshelf directly; err 0 with total 0 shows that the server accepts the
        // guest's token and session and that the guest's shelf is empty.
        String shelf = get("http://app.ebook.example/app/bookcase.php?token=" + SharedPreferencesUtils.getToken(app),
                SharedPreferencesUtils.getSession(app));
        assertTrue("the server knows the guest: " + shelf, shelf.contains("\"err\":\"0\"") && shelf.contains("\"total\":\"0\""));
        ArrayList<String> ids = new ArrayList<>();
        for (BookDesc b : db.getRecommendList()) {
            ids.add(b.getBookid() + " " + b.getBookname());
        }
        // Sorting makes the comparison independent of the order in which the rows are stored.
        Collections.sort(ids);
        assertEquals(Arrays.asList("1001 灯塔守望者", "1002 山城茶馆", "1003 The Paper Lantern Road"), ids);
    }

    @Test
    public void savedAccountLogsInSilentlyAtLaunch() throws Exception {
        // Storing a login flag with a name and password before the splash starts sends the launch
        // down the saved-account path instead of the guest path.
        SharedPreferencesUtils.setLogin(app, true);
        SharedPreferencesUtils.setName(app, "demo");
        SharedPreferencesUtils.setPass(app, "demo123");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        waitFor("token", 5000, () -> SharedPreferencesUtils.getToken(app).length() > 0);
        assertFalse(SharedPreferencesUtils.getYouke(app));
        assertEquals("demo", SharedPreferencesUtils.getName(app));
        String shelf = get("http://app.ebook.example/app/bookcase.php?token=" + SharedPreferencesUtils.getToken(app),
                SharedPreferencesUtils.getSession(app));
        // A total of 2 shows that the new token belongs to the demo account rather than to a
        // guest.
        assertTrue(shelf, shelf.contains("\"total\":\"2\""));
    }

    @Test
    public void topMenuRequestFailsAndTheDefaultsStay() throws Exception {
        // The splash asks the same way once signed in (WelcomeActivity.loadTopMenu); asked here alone, as its
        // answer cancels every request under the same tag.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final ArrayList<Object> got = new ArrayList<>();
        new HttpManager(screen).loadTopMenu(new HttpListener.getBookCityTopMenuListener() {
            @Override
            public void onResult(ArrayList<TopMenu> menus) {
                // A null answer is stored as the string "null" so the list still becomes non-empty
                // and the wait ends.
                got.add(menus == null ? "null" : menus);
            }
        }, "MENU_TYPE");
        waitFor("top menu answer", 5000, () -> !got.isEmpty());
        // A failed request yields null, saves no menus and leaves the active value at "baidu".
        assertEquals("null", got.get(0));
        assertEquals(0, SharedPreferencesUtils.loadMenus(app, "MENU_TYPE").size());
        assertEquals("baidu", SharedPreferencesUtils.getActive(app));
    }

    @Test
    public void eachTabShowsItsFragmentAndLightsItsIconAndLabel() throws Exception {
        EBookActivity main = Robolectric.buildActivity(EBookActivity.class).setup().get();
        runFor(100);
        assertShown(main, EBookCase.class, "title_bar_bookcase");
        view(main, "RelativeLayout_label_two").performClick();
        runFor(100);
        assertShown(main, EBookCity.class, "title_bar_label_two");
        // The fourth tab shows EBookCity again but lights the third label; the tab-to-label
        // mapping crosses, and the test pins it.
        view(main, "RelativeLayout_label_four").performClick();
        runFor(100);
        assertShown(main, EBookCity.class, "title_bar_label_three");
        // The third tab shows the user fragment and lights the fourth label.
        view(main, "RelativeLayout_label_three").performClick();
        runFor(100);
        assertShown(main, EBookUser.class, "title_bar_label_four");
        view(main, "RelativeLayout_label_one").performClick();
        runFor(100);
        assertShown(main, EBookCase.class, "title_bar_bookcase");
    }

    private void assertShown(EBookActivity main, Class<?> type, String label) {
        // Pressed text color is resolved by resource name, so it matches whatever the theme
        // defines.
        int press = main.getResources().getColor(ResourceUtil.getColorId(main, "tv_bottom_press"));
        int shown = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                shown++;
                assertEquals(type, f.getClass());
            }
        }
        // Exactly one fragment may be visible, and the loop above requires it to be of the
        // expected type.
        assertEquals(1, shown);
        String[] labels = {"title_bar_bookcase", "title_bar_label_two", "title_bar_label_three", "title_bar_label_four"};
        String[] icons = {"bookcase_icon", "book_city_icon", "book_city1_icon", "book_mine_icon"};
        for (int i = 0; i < 4; i++) {
            TextView t = view(main, labels[i]);
            // Each label must have the pressed color exactly when it is the expected label, so a
            // second lit label also fails.
            assertEquals(labels[i], labels[i].equals(label), t.getCurrentTextColor() == press);
            // The icon's background drawable is traced back to the resource it was created from.
            int art = Shadows.shadowOf(view(main, icons[i]).getBackground()).getCreatedFromResId();
            // Only the chosen tab's icon resource may end in "_press".
            assertEquals(icons[i], labels[i].equals(label), main.getResources().getResourceEntryName(art).endsWith("_press"));
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        EBookActivity main = Robolectric.buildActivity(EBookActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Exit calls become SecurityExceptions while the trap is installed; the previous manager
        // is returned so the finally block can restore it for later tests.
        SecurityManager before = trapExits(new AtomicInteger());
        try {
            assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            runFor(2100); // the app reads the real clock here
            // With more than 2 s since the first press, this press again shows the toast and
            // returns true instead of exiting.
            assertTrue("after 2 s the first press counts again", main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            runFor(1500);
            try {
                main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
                fail("the second press within 2 s exits");
            } catch (SecurityException e) {
                // A second press 1500 ms after the first falls inside the 2 s window, so the app
                // exits with status 0, which the trap turns into this message.
                assertEquals("exit 0", e.getMessage());
            }
        } finally {
            System.setSecurityManager(before);
        }
    }

    /**
     * Plain GET with the given cookie, used to read server state independently of the app.
     */
    static String get(String url, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", cookie);
        // The "\\A" delimiter makes the whole stream one token, and an empty body returns "".
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
