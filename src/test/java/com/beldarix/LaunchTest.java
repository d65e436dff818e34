/*
 * Robolectric tests that drive the splash page, the ad page shown on return from the background, a
 * round progress view and the statistics and crash SDK hooks. Each test builds activities through
 * Robolectric controllers. It then uses the static TestSupport helpers to find views by resource
 * name, let time pass and fetch the next started intent, and checks visibility, finishing state
 * and which screen opens next. The server is reset once for the whole class, and most tests call
 * app() before building anything.
 */
package com.beldarix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.beldarix.activity.AdsPageActivity;
import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.WelcomeActivity;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.view.MenuBottomView;
import com.beldarix.view.RoundProgressBar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import xa.qwe.xz.normal.spot.SpotListener;
import xa.qwe.xz.normal.spot.SpotManager;

import static com.beldarix.TestSupport.*;
import static org.junit.Assert.*;

/** The launch, the return-from-background page, usage statistics and crash reporting. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Empty activity used where only a context or lifecycle callbacks are needed: it hosts the
     * progress bar, and its start and stop drive the background timing in the ad-page test.
     */
    public static class Plain extends Activity {
    }

    /**
     * Runs once for the class, so every test here shares one server state.
     */
    @BeforeClass
    public static void server() throws Exception {
        freshServer();
    }

    @Test
    public void launchShowsOwnSplashThenMainScreen() throws Exception {
        app();
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Looked up before any time passes, so the same skip view is checked at each stage.
        View skip = view(splash, "tv_jump_over");
        runFor(100);
        // Elapsed times add up: at 100 ms the own image shows and skip is hidden, at 3400 ms skip
        // is visible and the splash has not finished, and by 6600 ms it is finishing.
        assertEquals("the ad fails, the own image shows", View.VISIBLE, view(splash, "iv_welcome").getVisibility());
        assertEquals(View.GONE, view(splash, "adsRl").getVisibility());
        assertEquals(View.GONE, skip.getVisibility());
        // A true return means the back key was consumed, so the splash cannot be left early.
        assertTrue("back is swallowed", splash.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        runFor(3300);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertFalse(splash.isFinishing());
        runFor(3200);
        assertTrue(splash.isFinishing());
        Intent main = nextStarted(EBookActivity.class);
        assertNotNull(main);
        // Opening the started intent and finding the bottom bar shows that the intent leads to a
        // working main screen.
        assertNotNull(view(open(EBookActivity.class, main), "bottom_title"));
    }

    @Test
    public void skipOpensMainScreenAtOnce() throws Exception {
        app();
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // This is well before the 6600 ms at which the launch test sees the splash close, so
        // finishing here can only come from the click.
        runFor(3300);
        view(splash, "tv_jump_over").performClick();
        assertTrue(splash.isFinishing());
        assertNotNull(nextStarted(EBookActivity.class));
    }

    @Test
    public void splashRequestThatCannotStartReportsItsFailure() throws Exception {
        // One-element array so the anonymous listener can write to it; -1 means no error code was
        // reported.
        final int[] error = {-1};
        SpotManager.getInstance(app()).showSplash(app(), null, new SpotListener() {
            public void onSpotStatus(boolean status) {
            }

            public void onSpotError(int code) {
                error[0] = code;
            }

            public void onSpotClick() {
            }

            public void onSpotClose() {
            }
        });
        runFor(100);
        // Destroyed before the assertion, so cleanup happens even if the assertion fails.
        SpotManager.getInstance(app()).destroy();
        assertNotEquals("the host hears of it and shows its own splash", -1, error[0]);
    }

    @Test
    public void roundSkipProgressWithMaxZeroDraws() {
        RoundProgressBar round = new RoundProgressBar(Robolectric.buildActivity(Plain.class).setup().get(), null);
        // A max of zero is the edge case; the test passes as long as layout and draw throw
        // nothing, since it has no assertion.
        round.setMax(0);
        round.layout(0, 0, 100, 100);
        round.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void statisticsFollowTheUser() throws Exception {
        app();
        // Cleared so that only log lines produced by this test are searched.
        ShadowLog.clear();
        EBookActivity main = Robolectric.buildActivity(EBookActivity.class).setup().get();
        ((MenuBottomView) view(main, "bottom_title")).labelThree.performClick();
        boolean tabEvent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatService")) {
            // Or-ing across every item lets any single matching line make the check pass.
            tabEvent |= item.msg.contains(StatisticUtil.tabClick);
        }
        assertTrue("the tab click reaches the statistics SDK", tabEvent);
    }

    @Test
    public void crashReportingStartsWithTheApp() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // String.valueOf(handler) puts the installed handler, or "null", into the failure message.
        assertTrue(String.valueOf(handler), handler != null && handler.getClass().getName().startsWith("com.tencent.bugly."));
    }

    @Test
    public void adPageOnlyAfterFiveMinutesInBackground() throws Exception {
        android.app.Application app = app();
        // A full activity lifecycle, after which the stored background-switch time is shifted back
        // to fake time spent away.
        Robolectric.buildActivity(Plain.class).setup().pause().stop().destroy();
        // 290000 ms is 4 min 50 s, just under the five-minute threshold.
        SharedPreferencesUtils.setSwitchBgTime(app, SharedPreferencesUtils.getSwitchBgTime(app) - 290000);
        ActivityController<Plain> back = Robolectric.buildActivity(Plain.class).setup();
        assertNull("under 5 minutes: no ad page", nextStarted(AdsPageActivity.class));

        back.pause().stop().destroy();
        // Applied to the value stored after the latest destroy: 301000 ms is 5 min 1 s, just over
        // the threshold.
        SharedPreferencesUtils.setSwitchBgTime(app, SharedPreferencesUtils.getSwitchBgTime(app) - 301000);
        Robolectric.buildActivity(Plain.class).setup();
        Intent ad = nextStarted(AdsPageActivity.class);
        assertNotNull(ad);
        AdsPageActivity page = open(AdsPageActivity.class, ad);
        runFor(100);
        assertEquals(View.VISIBLE, view(page, "iv_welcome").getVisibility());
        // With the earlier 100 ms this makes 6400 ms, past the 6 s display time.
        runFor(6300);
        assertTrue("closes after 6 s", page.isFinishing());
    }
}
