/*
 * Exercises the reader's page layout, page turning, menus, bookmarks, saved progress and display
 * settings on a 720 × 1280 px screen, opening each book the way a book page does. openBook stores
 * the activity and its controller in fields that every helper reads, so it must run first in each
 * test. The controller lets tests pause, resume and destroy the reader. Display settings live in a
 * static ReadSettings shared by all tests, so settings() sets known values before each test and
 * defaults() restores them after. Input is sent straight to the activity, and pixels are checked
 * by drawing views into bitmaps.
 */
package com.beldarix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldarix.activity.BookDetailsActivity;
import com.beldarix.activity.ReadActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.BookSaveReadRecord;
import com.beldarix.db.EBookHelper;
import com.beldarix.read.Document;
import com.beldarix.read.LeftRightPageBoard;
import com.beldarix.read.ReadMenu;
import com.beldarix.read.ReadingBookData;
import com.beldarix.read.ReadSettings;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static com.beldarix.TestSupport.*;
import static org.junit.Assert.*;

/** The reader, opened by a book page's "read" message, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderTest {

    private ActivityController<ReadActivity> controller;
    private ReadActivity r;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the whole class, not before each test.
        freshServer();
    }

    private static ReadSettings rs() {
        return EbookApplication.Cookies.getReadSettings();
    }

    @Before
    public void settings() {
        app();
        ReadSettings s = rs();
        // Day mode, the first theme, no night switch, no page-turn animation and the default font,
        // so every test starts from the same page look.
        s.setNightMode(false);
        s.setThemeIndex(0);
        s.setTextSize(96);   // big type: several pages a chapter
        s.setLineSpacing(20);
        s.setNightSwitchOn(false);
        EbookApplication.Cookies.getUserSettings().setReadAnim(false);
        SharedPreferencesUtils.setCheckFontfileName(app(), "default.ttf");
    }

    @After
    public void defaults() {   // the settings object is a static that outlives the test: put back what it changed
        // The default size comes from the app's dimension resource, so it matches the screen
        // density rather than a fixed number.
        rs().setTextSize(app().getResources().getDimensionPixelSize(
                com.beldarix.utils.ResourceUtil.getDimenId(app(), "reading_board_default_text_size")));
        rs().setNightMode(false);
        rs().setThemeIndex(0);
        rs().setAutoReadSpeed(10000);
        rs().setUseSystemBrightness(true);
        EbookApplication.Cookies.getUserSettings().setReadAnim(true);
    }

    /** The book page's script sends "read"; the reader it starts runs until its chapter is in. */
    private ReadActivity openBook(String bid, String cid) throws Exception {
        Intent page = new Intent().putExtra("aname", "灯塔守望者").putExtra("url", "http://app.ebook.example/info.php?aid=" + bid);
        BookDetailsActivity details = open(BookDetailsActivity.class, page);
        details.request("{\"act\":\"read\",\"aid\":\"" + bid + "\",\"cid\":\"" + cid + "\",\"checkcase\":\"1\",\"cname\":\"\"}", null);
        final Intent[] next = new Intent[1];
        waitFor("reader started", 60000, () -> (next[0] = nextStarted(ReadActivity.class)) != null);   // slow only while the JVM warms up
        // The controller is kept so that tests can drive the lifecycle later (pause, resume,
        // destroy).
        controller = Robolectric.buildActivity(ReadActivity.class, next[0]).setup();
        r = controller.get();
        waitLoaded();
        return r;
    }

    private void waitLoaded() throws Exception {
        // A chapter is set and nothing is loading, so the page is laid out; the extra 50 ms lets
        // the views draw it.
        waitFor("chapter loaded", 8000, () -> pf().getCurrentChapter() != null && !pf().isLoading());
        later(50);
    }

    /** Lets the app's clock run (animations, delayed messages), then the looper. */
    private static void later(long ms) throws Exception {
        // Idling the main looper by ms moves the fake clock on and runs whatever falls due. runFor
        // then gives other work 30 ms.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        runFor(30);
    }

    private com.beldarix.read.PageFactory pf() {
        return r.getPageFactory();
    }

    private String chapter() {
        return pf().getCurrentChapter().getChapterid();
    }

    private int page() {
        return pf().getChapterIndex();
    }

    private void click(String id) throws Exception {
        assertTrue(id, view(r, id).performClick());
        later(50);
    }

    private String text(String id) {
        return ((TextView) view(r, id)).getText().toString();
    }

    private void tap(float x, float y) throws Exception {
        later(400);   // apart from the last tap: not a double tap
        // Down and up 50 ms apart at one point, so it counts as a short tap rather than a press or
        // a move.
        long t = SystemClock.uptimeMillis();
        r.onTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, x, y));
        r.onTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, 1, x, y));
        later(50);
    }

    /** One finger (or two, side by side) moved by dx, dy in ten steps. */
    private void drag(int fingers, float x, float y, float dx, float dy) throws Exception {
        // A second finger goes down 5 ms in, with pointer index 1 in the action bits, and comes up
        // just before the first; event() places it 300 px to the right. For example, drag(1, 600,
        // 640, -400, 0) moves through x = 560, 520, … 200 in 10 ms steps.
        long t = SystemClock.uptimeMillis();
        r.onTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 1, x, y));
        if (fingers == 2) {
            r.onTouchEvent(event(t, t + 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y));
        }
        for (int i = 1; i <= 10; i++) {
            r.onTouchEvent(event(t, t + 10 + i * 10, MotionEvent.ACTION_MOVE, fingers, x + dx * i / 10, y + dy * i / 10));
        }
        if (fingers == 2) {
            r.onTouchEvent(event(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x + dx, y + dy));
        }
        r.onTouchEvent(event(t, t + 140, MotionEvent.ACTION_UP, 1, x + dx, y + dy));
        later(400);
    }

    /**
     * Pointer i gets id i at (x + 300·i, y). The remaining obtain arguments are neutral: no meta
     * or button state, precision 1, device 0, no edge flags, source or flags.
     */
    private static MotionEvent event(long down, long at, int action, int n, float x, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + i * 300;
            coords[i].y = y;
        }
        return MotionEvent.obtain(down, at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The board's colour at (4, 600), near the left edge and halfway down, is taken as the page
     * background.
     */
    private int boardPixel() {
        return drawn(r.readingBoard).getPixel(4, 600);
    }

    private void key(int code) {
        // Only a key-up is dispatched, and the tests expect a page turn from it alone.
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void toLastPage() throws Exception {
        // Turns with no looper time in between, until the current chapter's document has no next
        // page.
        while (pf().getCurrentChapter() != null && r.getReadView().getDocument().hasNextPage()) {
            r.readingBoard.nextPage();
        }
        later(10);
    }

    // ---------------------------------------------------------------- one test a job

    @Test
    public void opensTheBookAtItsChapterAndDrawsText() throws Exception {
        openBook("1001", "100102");
        assertEquals("100102", chapter());
        // The book opens at the chapter asked for, at its first character. A page end inside the
        // text means the chapter needs several pages at this size.
        assertEquals(0, pf().getPageStart());
        String text = pf().getCurrentChapter().getChaptercontent();
        assertTrue(text, text.contains("门外站着一个浑身湿透的女孩"));
        assertTrue(pf().getPageEnd() > 0 && pf().getPageEnd() < text.length());
        // More than 500 sampled pixels differ from the margin colour, so text was drawn.
        assertTrue(inked(drawn(r.readingBoard)) > 500);
    }

    private static Bitmap drawn(View v) {
        // A fixed 720 × 1200 ARGB bitmap, so pixel counts are comparable from call to call.
        Bitmap b = Bitmap.createBitmap(720, 1200, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Pixels not of the margin's colour. */
    private static int inked(Bitmap b) {
        // Samples every second pixel in both directions, at most 360 × 600 = 216,000 points, and
        // counts those unlike the pixel at (4, 600).
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                n += b.getPixel(x, y) != b.getPixel(4, 600) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void turnsPagesByTapSwipeAndVolumeKeyAcrossChapters() throws Exception {
        openBook("1001", "100101");
        // At 720 × 1280 px, x 700 and x 20 are the right and left edges and x 360 is the middle
        // column. y 1200 lies in the bottom quarter and y 100 in the top one.
        tap(700, 640);
        assertEquals("right zone: next page", 1, page());
        tap(20, 640);
        assertEquals("left zone: previous page", 0, page());
        tap(360, 1200);
        assertEquals("bottom quarter: next", 1, page());
        tap(360, 100);
        assertEquals("top quarter: previous", 0, page());
        // A previous-page tap on the first page of the first chapter changes nothing.
        tap(20, 640);
        assertEquals(0, page());
        drag(1, 600, 640, -400, 0);
        assertEquals("swipe left: next page", 1, page());
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("volume down: next page", 2, page());
        // Volume down on a chapter's last page opens the next chapter at page 0. Volume up on its
        // first page returns to the last page of the chapter before.
        toLastPage();
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        waitLoaded();
        assertEquals("100102", chapter());
        assertEquals(0, page());
        key(KeyEvent.KEYCODE_VOLUME_UP);
        waitLoaded();
        assertEquals("100101", chapter());
        assertFalse(r.getReadView().getDocument().hasNextPage());
    }

    @Test
    public void centreTapShowsAndHidesTheMenuWithTheBookmarkState() throws Exception {
        openBook("1001", "100101");
        // A centre tap toggles the menu. The bookmark label names what the mark button will do
        // next, and it flips on each tap while the menu stays open.
        tap(360, 640);
        assertTrue(r.readMenu.isMenuShowing());
        assertEquals("添加书签", text("tv_add_mark"));
        click("readmenu_mark");
        assertTrue(r.readMenu.isMenuShowing());
        assertEquals("取消书签", text("tv_add_mark"));
        click("readmenu_mark");
        assertEquals("the mark is taken off", "添加书签", text("tv_add_mark"));
        // Two taps add and then remove the mark, leaving none stored for the book.
        assertTrue(r.bookmarkDb.getBookMarks(r.getBook()).isEmpty());
        tap(360, 640);
        assertFalse(r.readMenu.isMenuShowing());
    }

    @Test
    public void drawerListsChaptersInOrderAndJumps() throws Exception {
        openBook("1001", "100101");
        tap(360, 640);
        click("rea_menu_tab_chapter");
        // xFinal 0 means the sliding drawer is fully open; screenWidth means fully closed.
        assertEquals("drawer open", 0, (int) xFinal());
        ListView list = view(r, "list");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("第一章 风暴前夜", rowName(list, 0));
        // ivOrder reverses the list, so the third chapter is at the top.
        click("ivOrder");
        assertEquals("第三章 天亮以后", rowName(list, 0));
        // Tapping the row jumps to that chapter; the 600 ms lets the drawer slide shut.
        list.getAdapter().getView(0, null, list).performClick();
        later(600);
        waitLoaded();
        assertEquals("100103", chapter());
        assertEquals("drawer closed", r.screenWidth, (int) xFinal());
        // A two-finger drag 400 px to the right opens the drawer again.
        drag(2, 100, 640, 400, 0);
        assertEquals(0, (int) xFinal());
    }

    private float xFinal() throws Exception {
        return ((com.beldarix.read.ReadSlidingView) view(r, "layout_readborad_root_sliding")).getXFinal();
    }

    private String rowName(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id("item_chapter_list_name"))).getText().toString();
    }

    @Test
    public void chapterBarAndSeekBarMoveBetweenChapters() throws Exception {
        openBook("1001", "100101");
        tap(360, 640);
        // tv_next_page moves to the next chapter. The bar's progress is the chapter's catalog
        // index, so it reads 1 for the second chapter.
        click("tv_next_page");
        later(600);
        waitLoaded();
        assertEquals("100102", chapter());
        assertEquals("第二章 迷路的人", text("tv_chapter_name"));
        SeekBar bar = view(r, "sBar");
        assertEquals(1, bar.getProgress());
        // setProgress alone does not jump. The jump happens in the listener's stop-tracking call,
        // as it does after a real drag.
        bar.setProgress(2);
        seekListener(bar).onStopTrackingTouch(bar);
        later(600);
        waitLoaded();
        assertEquals("100103", chapter());
        // With the menu closed, the chapter changes elsewhere: a jump to index 1, then a tap past
        // its last page into chapter 3. The reopened bar then shows 2.
        tap(360, 640);
        pf().jumpToChapter(ReadingBookData.getInstance().getCatalogAt(1));
        waitLoaded();
        toLastPage();
        tap(700, 640);
        waitLoaded();
        tap(360, 640);
        assertEquals(2, bar.getProgress());
    }

    @Test
    public void bookmarksAreAddedListedJumpedToAndDeleted() throws Exception {
        openBook("1001", "100102");
        tap(700, 640);
        // The mark goes on the chapter's second page, and its start offset is what the jump must
        // restore.
        int start = pf().getPageStart();
        tap(360, 640);
        click("tv_add_mark");
        assertEquals("取消书签", text("tv_add_mark"));
        // Closes the menu and goes back a page, so the jump has somewhere to move from.
        tap(360, 640);
        tap(20, 640);
        tap(360, 640);
        click("rea_menu_tab_chapter");
        click("chapter_list_book_mark");
        ListView list = view(r, "list");
        assertEquals("one mark listed", 1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("第二章 迷路的人", ((TextView) row.findViewById(id("item_chapter_list_mark_chapter"))).getText().toString());
        row.performClick();
        later(600);
        waitLoaded();
        assertEquals(start, pf().getPageStart());
        tap(360, 640);
        click("rea_menu_tab_chapter");
        click("chapter_list_book_mark");
        // The row's cross deletes the mark from both the list and the bookmark store.
        list.getAdapter().getView(0, null, list).findViewById(id("ivCross")).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue("gone from the store", r.bookmarkDb.getBookMarks(r.getBook()).isEmpty());
    }

    private int id(String name) {
        return com.beldarix.utils.ResourceUtil.getIdResId(r, name);
    }

    @Test
    public void progressIsSavedOnLeavingAndResumedFromTheBookPage() throws Exception {
        openBook("1001", "100101");
        // Reaches chapter 2 and moves to its second page before leaving.
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        toLastPage();
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        waitLoaded();
        tap(700, 640);
        int start = pf().getPageStart();
        // Destroying the activity writes the chapter id and the page's start offset to the local
        // store.
        controller.pause().stop().destroy();
        BookSaveReadRecord saved = new EBookHelper(app()).getBookSave("1001");
        assertEquals("100102", saved.getChapterid());
        assertEquals(start, saved.getPosition());
        // Reopening with chapter 1 requested still resumes at the saved chapter and page, so the
        // saved record wins.
        openBook("1001", "100101");
        assertEquals("100102", chapter());
        assertEquals("and page", start, pf().getPageStart());
    }

    @Test
    public void themeCirclesSwipeAndNightTabChangeThePage() throws Exception {
        openBook("1001", "100101");
        // The background pixel is compared after each change, starting from theme index 0.
        int sheep = boardPixel();
        tap(360, 640);
        click("rea_menu_tab_set");
        // The green circle sets theme 2.
        click("read_menu_theme_green");
        assertEquals(2, rs().getThemeIndex());
        int green = boardPixel();
        assertNotEquals(sheep, green);
        tap(360, 640);
        // A two-finger drag 400 px down moves on to the next theme, index 3.
        drag(2, 200, 300, 0, 400);
        assertEquals(3, rs().getThemeIndex());
        assertNotEquals(green, boardPixel());
        tap(360, 640);
        // The night tab turns night mode on and changes its label. A second tap turns it off, and
        // the page colour moves away from the night one.
        click("rea_menu_tab_night");
        assertTrue(rs().isNightMode());
        int night = boardPixel();
        assertEquals("白天", text("read_menu_night_tv"));
        click("rea_menu_tab_night");
        assertFalse(rs().isNightMode());
        assertNotEquals(night, boardPixel());
    }

    @Test
    public void nightWindowSwitchesToNightAndSpansMidnight() throws Exception {   // automatic night, and its rule
        SharedPreferencesUtils.setSaveNight(app(), true);   // NightModeActivity's switch and window
        SharedPreferencesUtils.setFrom(app(), "00:00");
        SharedPreferencesUtils.setTo(app(), "23:59");
        openBook("1001", "100101");
        // A window from 00:00 to 23:59 covers nearly the whole day, so the reader switches itself
        // to night and the night theme once its check runs.
        waitFor("night check", 3000, () -> rs().isNightMode());
        assertEquals(r.getNightTheme(), r.getCurrentTheme());
        // 22:00 to 06:05 spans midnight. Both ends count as inside, while 06:30 and noon are
        // outside.
        SharedPreferencesUtils.setFrom(app(), "22:00");
        SharedPreferencesUtils.setTo(app(), "06:05");
        assertTrue(nightAt(23, 30));
        assertTrue(nightAt(0, 10));
        assertTrue(nightAt(6, 5));
        assertFalse(nightAt(6, 30));
        assertFalse(nightAt(12, 0));
        assertTrue(nightAt(22, 0));
        // A window that does not cross midnight is checked as a plain range.
        SharedPreferencesUtils.setFrom(app(), "08:00");
        SharedPreferencesUtils.setTo(app(), "18:00");
        assertTrue("a window inside one day", nightAt(12, 0));
        assertFalse(nightAt(19, 0));
    }

    /** Moves the app's clock on to the next h:m and asks the menu's night-window check. */
    private boolean nightAt(int h, int m) throws Exception {
        // now comes from the same clock the app reads, and at keeps now's seconds, changing only
        // hour and minute. If at is not later than now it moves to the next day, so the clock only
        // goes forward. For example, at 10:15, asking for 06:05 advances it 19 h 50 min.
        Calendar now = Calendar.getInstance();
        android.text.format.Time t = new android.text.format.Time();   // the app's clock
        t.setToNow();
        now.setTimeInMillis(t.toMillis(false));
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, h);
        at.set(Calendar.MINUTE, m);
        at.add(Calendar.DAY_OF_MONTH, at.after(now) ? 0 : 1);
        ShadowSystemClock.advanceBy(Duration.ofMillis(at.getTimeInMillis() - now.getTimeInMillis()));
        // isInNightTime is private, so it is called by reflection on the reader's menu.
        Method check = ReadMenu.class.getDeclaredMethod("isInNightTime", android.content.Context.class);
        check.setAccessible(true);
        return (Boolean) check.invoke(r.readMenu, r);
    }

    @Test
    public void brightnessFollowsTheBarOrTheSystem() throws Exception {
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);   // manual mode (default)
        rs().setUseSystemBrightness(true);
        openBook("1001", "100101");
        tap(360, 640);
        click("rea_menu_tab_set");
        SeekBar bar = view(r, "subMenuProgressSeekbar");
        bar.setProgress(29);   // a drag: its first step only arms the bar
        bar.setProgress(30);
        seekListener(bar).onStopTrackingTouch(bar);
        // Progress 30 becomes window brightness 0.30. The value is saved, and system brightness is
        // turned off.
        assertEquals(0.30f, r.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0.30f, rs().getBrightness(), 0.001f);
        assertFalse(rs().isUseSystemBrightness());
        // tvSystem hands brightness back, clearing the window's value to BRIGHTNESS_OVERRIDE_NONE.
        click("tvSystem");
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, r.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(rs().isUseSystemBrightness());
    }

    @Test
    public void textSizeSpacingAndTypefaceRelayTheText() throws Exception {
        // From 60, four size-up taps end at 72, which the test treats as the largest size. Larger
        // text ends the first page earlier.
        rs().setTextSize(60);
        openBook("1001", "100102");
        int end = pf().getPageEnd();
        tap(360, 640);
        click("rea_menu_tab_set");
        for (int i = 0; i < 4; i++) {
            click("read_menu_size_up");
        }
        assertEquals("up to the largest", 72, rs().getTextSize());
        assertTrue(pf().getPageEnd() < end);
        // One tap adds 2 to the spacing of 20 set before the test, and the document lays out with
        // the new value.
        click("read_menu_space_add");
        assertEquals(22, rs().getLineSpacing());
        assertEquals(22, (int) r.getReadView().getDocument().getLineSpacing());
        // The bundled asset font and a font file placed in the font record directory must each
        // give a typeface other than the default, and other than each other.
        android.graphics.Typeface asset = typeface("fzmw.ttf");
        assertNotEquals(android.graphics.Typeface.DEFAULT, asset);
        // Copies DejaVu Sans from the host's system fonts into the font record directory, as a
        // downloaded font would be.
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(),
                new File(FileUtils.getFontRecordDir(r), "DejaVuSans.ttf").toPath());
        android.graphics.Typeface downloaded = typeface("DejaVuSans.ttf");
        assertNotEquals(android.graphics.Typeface.DEFAULT, downloaded);
        assertNotEquals(asset, downloaded);
    }

    /** The face the page (and its header) is drawn in, once the reader comes back from the font page. */
    private android.graphics.Typeface typeface(String font) throws Exception {
        // The font name is read when the reader resumes, so a pause and resume picks up the new
        // file.
        SharedPreferencesUtils.setCheckFontfileName(r, font);
        controller.pause().resume();
        later(50);
        return ((TextView) view(r, "tv_read_chapter_name")).getTypeface();
    }

    @Test
    public void pageTurnModeAndPagedView() throws Exception {
        openBook("1001", "100101");
        tap(360, 640);
        // newspager turns the animation setting on. A tap still moves one page, and the 400 ms
        // lets the turn finish.
        click("rea_menu_tab_flip");
        click("rbtn_newspager");
        assertTrue(EbookApplication.Cookies.getUserSettings().isReadAnim());
        tap(360, 640);
        tap(700, 640);
        assertEquals(1, page());
        later(400);
        tap(360, 640);
        click("rea_menu_tab_flip");
        // unanimation turns the animation off. serial replaces the board with a ViewPager of
        // pages.
        click("rbtn_unanimation");
        assertFalse(EbookApplication.Cookies.getUserSettings().isReadAnim());
        click("rbtn_serial");
        later(300);
        final android.support.v4.view.ViewPager pager = view(r, "vPger");
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, r.readingBoard.getVisibility());
        // The first two pager children must both hold text and must differ, so they are
        // consecutive pages rather than one page twice.
        waitFor("two pages drawn", 5000, () -> pager.getChildCount() >= 2
                && inked(drawn(pager.getChildAt(0))) > 500 && inked(drawn(pager.getChildAt(1))) > 500);
        assertFalse("a page and the next", drawn(pager.getChildAt(0)).sameAs(drawn(pager.getChildAt(1))));
        // After jumping through items 1 to 5 without smooth scrolling, the pager holds three
        // children: the current page and one on each side.
        for (int i = 1; i <= 5; i++) {
            pager.setCurrentItem(i, false);
            later(50);
        }
        assertEquals("the pages left behind are let go", 3, pager.getChildCount());
    }

    @Test
    public void pagedViewOpensAtTheChapterAndPositionOnScreen() throws Exception {
        openBook("1003", "100301");
        // Walks to page 1 of chapter 2 in the board view before switching, so the paged view has a
        // position other than a chapter start to match.
        toLastPage();
        r.readingBoard.nextPage();
        waitLoaded();
        r.readingBoard.nextPage();
        later(50);
        assertEquals("100302", chapter());
        tap(360, 640);
        click("rea_menu_tab_flip");
        click("rbtn_serial");
        // The paged view's document, and that document's chapter, are private fields read by
        // reflection.
        java.lang.reflect.Field document = LeftRightPageBoard.class.getDeclaredField("document");
        java.lang.reflect.Field chapter = Document.class.getDeclaredField("chapter");
        document.setAccessible(true);
        chapter.setAccessible(true);
        waitFor("the paged view's chapter", 5000, () -> r.pageView != null && chapter.get(document.get(r.pageView)) != null);
        Document shown = (Document) document.get(r.pageView);
        assertEquals("100302", ((BookChapter) chapter.get(shown)).getChapterid());
        // The paged view opens on the board's chapter and start offset.
        assertEquals(pf().getPageStart(), shown.getPageStart());
    }

    @Test
    public void autoReadingTurnsAtTheSpeedAndPausesUnderTheMenu() throws Exception {
        openBook("1001", "100101");
        tap(360, 640);
        // The first auto-read icon sets the speed to 5000 ms, and the start button closes the
        // menu.
        click("read_menu_auto_image1");
        assertEquals(5000, rs().getAutoReadSpeed());
        click("read_menu_star");
        assertFalse(r.readMenu.isMenuShowing());
        // No turn at 3 s, one turn by 5.6 s. With the menu open, 5.5 s pass with no turn; after it
        // closes, the next 5.5 s bring one.
        runFor(3000);
        assertEquals(0, page());
        runFor(2600);
        assertEquals("one page after 5 s", 1, page());
        tap(360, 640);
        runFor(5500);
        assertEquals("paused under the menu", 1, page());
        tap(360, 640);
        runFor(5500);
        assertEquals("resumed", 2, page());
        // Stops the auto-read timer so that it turns no pages after the test.
        r.readMenu.stopAutoRead();
    }

    @Test
    public void infoBarShowsChapterProgressTimeAndBattery() throws Exception {
        openBook("1001", "100101");
        assertEquals("第一章 风暴前夜", text("tv_read_chapter_name").trim());
        String first = text("read_panle_progress");
        // Progress shows as digits, a point, one digit and %, and it changes when the page turns.
        assertTrue(first, first.matches("\\d+\\.\\d%"));
        tap(700, 640);
        assertNotEquals(first, text("read_panle_progress"));
        assertTrue(text("read_panle_time").matches("\\d\\d:\\d\\d"));
        // A battery broadcast with level 42 of scale 100 shows as 42.
        r.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        later(10);
        assertEquals("42", text("read_panle_battery"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void pagesCoverTheChapterWithoutGapOrOverlap() throws Exception {
        openBook("1003", "100303");
        Document doc = r.getReadView().getDocument();
        String text = pf().getCurrentChapter().getChaptercontent();
        int end = 0, pages = 0;
        // On every page, the start is at or past the previous end with only whitespace skipped
        // between, and no laid-out line begins with a space. The final end equals the text length,
        // so the pages cover the whole chapter.
        while (true) {
            assertTrue("page " + pages + " starts where the last ended", pf().getPageStart() >= end
                    && text.substring(end, pf().getPageStart()).trim().isEmpty());
            end = pf().getPageEnd();
            pages++;
            StringBuilder line = new StringBuilder();
            // rewind goes back to the page's first line. nextLine fills line, and a return of 0
            // ends the loop.
            for (doc.rewind(); doc.nextLine(line) != 0; line.setLength(0)) {
                assertNotEquals("no line starts with a space: " + line, ' ', line.charAt(0));
            }
            if (!doc.hasNextPage()) {
                break;
            }
            r.readingBoard.nextPage();
        }
        assertTrue(pages > 1);
        assertEquals(text.length(), end);
        // Turning past the last page of the book's last chapter leaves the reader on that page.
        r.readingBoard.nextPage();
        waitLoaded();
        assertEquals("last chapter: stays", "100303", chapter());
        assertFalse(r.readingBoard.hasNextPage());
        assertEquals(pages - 1, page());
    }

    private static SeekBar.OnSeekBarChangeListener seekListener(SeekBar bar) throws Exception {
        // SeekBar offers no getter for its listener, so the private field is read. Calling the
        // listener directly acts like the end of a drag.
        java.lang.reflect.Field f = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
        f.setAccessible(true);
        return (SeekBar.OnSeekBarChangeListener) f.get(bar);
    }
}
