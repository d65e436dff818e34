/*
 * Drives the bookshelf tab through real activities under Robolectric, checking the grid's cells
 * against the local database, the server's copy of the shelf and the book files on disk. setUp
 * registers a listener on the app's Volley queue so that requests counts queued requests not yet
 * finished and urls records every queued URL. launch waits for that count to fall back to zero
 * before a test reads the shelf. Tests change the shelf through the app's broadcast,
 * pull-to-refresh, taps in edit mode and direct HTTP calls made with the app's cookie. Answers
 * arrive on other threads, so results are polled with waitFor.
 */
package com.beldarix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.app.ProgressDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.ReadActivity;
import com.beldarix.activity.SearchActivity;
import com.beldarix.activity.WelcomeActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.db.EBookHelper;
import com.beldarix.fragment.EBookCase;
import com.beldarix.http.HttpBookCase;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpUpdateApkVersion;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.read.ReadingBookData;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.UpdateApkUtil;
import com.beldarix.view.CircleProgressBar;
import com.beldarix.view.MyDownUpScrollView;
import com.dmand.bookapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static com.beldarix.TestSupport.*;
import static org.junit.Assert.*;

/** The bookshelf tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShelfTest {

    /**
     * A well-formed token stored in place of the real one: with a saved login the app must replace
     * it after signing in again, and with no saved login it must stay as set.
     */
    private static final String STALE = "0123456789abcdef0123456789abcdef";
    /**
     * Returned by app() in setUp and cast to EbookApplication for its request queue; preferences,
     * database helpers and broadcasts all go through it.
     */
    private Application app;
    /**
     * Set by launch or directly by a test; grid(), cell() and the view lookups read from it, so it
     * must be set before they are called.
     */
    private EBookActivity main;
    private final AtomicInteger requests = new AtomicInteger();   // the app's requests not yet answered
    private final List<String> urls = new CopyOnWriteArrayList<>();   // the app's request URLs

    @Before
    public void setUp() throws Exception {
        // Its return value is not kept, because serverShelf and call reach the server by URL.
        freshServer();
        app = app();
        DownloadChapterFile.downloadQueue.clear(); // the queue is static: start with no download under way
        ((EbookApplication) app).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requests.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) urls.add(request.getUrl());
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requests.decrementAndGet();
        });
    }

    /** The app's start: the splash signs in and stores the recommendations, then the main screen opens on the shelf. */
    private EBookActivity launch(boolean demo) throws Exception {
        // true stores the demo credentials so that the splash signs in as that user; false leaves
        // preferences as the test found them.
        if (demo) {
            SharedPreferencesUtils.setLogin(app, true);
            SharedPreferencesUtils.setName(app, "demo");
            SharedPreferencesUtils.setPass(app, "demo123");
        }
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        EBookHelper db = new EBookHelper(app);
        // The splash's work counts as done once the local database holds three recommendations;
        // the wait polls that instead of the splash activity itself.
        waitFor("sign-in and recommendations", 5000, () -> db.getRecommendList().size() == 3);
        main = Robolectric.buildActivity(EBookActivity.class).setup().get();
        // the shelf shows the recommendations before the server's answer; a repeated request would get that answer
        waitFor("the shelf's first answer", 5000, () -> requests.get() == 0);
        return main;
    }

    private GridView grid() {
        return view(main, "myGridView");
    }

    /** The book ids the shelf shows, cell by cell; the add cell shows as "+". */
    private List<String> shelf() {
        GridView grid = grid();
        // Lays the grid out at 720 px wide (360 dp at xhdpi, the configured screen) with the
        // height left unspecified, so that its cell views exist to be read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, grid.getMeasuredWidth(), grid.getMeasuredHeight());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView id = grid.getChildAt(i).findViewById(R.id.book_id);
            // Book cells carry their id as the tag of the book_id view; a cell without a tag is
            // the add cell.
            names.add(id.getTag() == null ? "+" : id.getTag().toString());
        }
        return names;
    }

    private void waitForShelf(String expected) throws Exception {
        // Joins the ids with spaces, so [1001, 1002, 1003, +] becomes "1001 1002 1003 +", and
        // retries until that matches or 5 s pass.
        waitFor("shelf " + expected, 5000, () -> expected.equals(String.join(" ", shelf())));
    }

    private EBookCase shelfFragment() {
        // Treats the first fragment the manager holds as the shelf; the cast throws if a different
        // fragment is first.
        return (EBookCase) main.getSupportFragmentManager().getFragments().get(0);
    }

    private View cell(String bookId) {
        GridView grid = grid();
        List<String> ids = shelf();
        // indexOf gives -1 for a book that is not shown, and getChildAt(-1) returns null, so
        // callers get null instead of an exception.
        return grid.getChildAt(ids.indexOf(bookId));
    }

    private void tap(String bookId) {
        GridView grid = grid();
        int at = shelf().indexOf(bookId);
        // Clicks through the grid's item listener, with the position used as both position and id;
        // in edit mode the same click removes the book instead of opening it.
        grid.performItemClick(grid.getChildAt(at), at, at);
    }

    private String token() {
        return SharedPreferencesUtils.getToken(app);
    }

    /** What the server holds on the user's shelf. */
    private String serverShelf() throws Exception {
        // Goes through HttpURLConnection instead of Volley, so it is neither counted in requests
        // nor recorded in urls.
        return call("http://app.ebook.example/app/bookcase.php?token=" + token(), null);
    }

    private String call(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Sends the app's stored session as the cookie, so the server sees the same session the
        // app signed in with.
        c.setRequestProperty("Cookie", SharedPreferencesUtils.getSession(app));
        // A body turns on output, which makes HttpURLConnection send a POST; a null body leaves a
        // GET.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // The \A delimiter makes the scanner return the whole reply as one token; an empty reply
        // has no token, hence "".
        try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return sc.hasNext() ? sc.next() : "";
        }
    }

    private void launchDemo() throws Exception {
        launch(true);
        // The demo shelf is complete at four cells: two own books, one recommendation and the add
        // cell.
        waitFor("demo's shelf", 5000, () -> shelf().size() == 4);
    }

    /** The shelf reloads on the app's broadcast. */
    private void reload() throws Exception {
        // isUpdateBookcase on the app's action asks the shelf to reload; runFor then gives the
        // receiver and its requests 300 ms.
        app.sendBroadcast(new Intent("com.ebookcase.action").putExtra("isUpdateBookcase", true));
        runFor(300);
    }

    /** Runs the main looper's delayed messages as the app's clock moves on. */
    private static void later(long ms) {
        // Advances the main looper's clock and runs messages posted with delays up to that point,
        // without real waiting.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private TextView text(View cell, int id) {
        return cell.findViewById(id);
    }

    @Test
    public void shelfShowsOwnBooksThenRecommendationsThenAddCell() throws Exception {
        launchDemo();
        List<String> shown = shelf();
        // The two own books may come in either order; only the recommendation and the add cell
        // have fixed places.
        assertTrue(shown.toString(), shown.subList(0, 2).containsAll(Arrays.asList("1001", "1002")));
        assertEquals(Arrays.asList("1003", "+"), shown.subList(2, 4));
        assertEquals(2, new EBookHelper(app).getBookcase().size());
        assertEquals("灯塔守望者", text(cell("1001"), R.id.book_name).getText());
        assertEquals("未读", text(cell("1001"), R.id.tvReadDownload).getText());
        assertEquals(View.GONE, view(main, "loading_bar").getVisibility());
        waitFor("covers", 5000, () -> {
            for (String id : new String[]{"1001", "1002", "1003"}) {
                Drawable d = ((ImageView) cell(id).findViewById(R.id.book_icon)).getDrawable();
                // A cover passes only as a bitmap at least 100 px wide; any other drawable or a
                // narrower bitmap keeps the wait going.
                if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap().getWidth() < 100) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void ownBooksByLastReadThenRecommendationsNotOnTheShelfThenAddCell() throws Exception {
        launchDemo();
        EBookHelper db = new EBookHelper(app);
        long now = System.currentTimeMillis();
        // Own books sort by read time, latest first, so 1001 at now+2000 comes before 1002 at
        // now+1000.
        db.updateReadTime(now + 2000, "3", "1001");
        db.updateReadTime(now + 1000, "3", "1002");
        reload();
        waitForShelf("1001 1002 1003 +");
        // 1002 moves to now+3000 and overtakes 1001, and marking recommendation 1003 with "1"
        // drops it from the shelf.
        db.updateReadTime(now + 3000, "3", "1002");
        db.setRecommendDeleted("1", "1003");
        reload();
        waitForShelf("1002 1001 +");
        // 1001 leaves both the local bookcase and the server's, and 1003's flag returns to "0";
        // the expected order then puts 1001 after 1003, both shown as recommendations.
        db.deleteFromBookcase("1001");
        db.setRecommendDeleted("0", "1003");
        call("http://app.ebook.example/app/book_api.php?act=bookcase_del&token=" + token(), "aid=1001");
        reload();
        waitForShelf("1002 1003 1001 +");
    }

    @Test
    public void staleTokenSignsInAgainAndReloads() throws Exception {
        // A saved demo login combined with the stale token: the shelf must sign in again and
        // reload, ending with three cells, which are the two own books and the add cell.
        SharedPreferencesUtils.setLogin(app, true);
        SharedPreferencesUtils.setName(app, "demo");
        SharedPreferencesUtils.setPass(app, "demo123");
        SharedPreferencesUtils.setToken(app, STALE);
        main = Robolectric.buildActivity(EBookActivity.class).setup().get();
        waitFor("the reloaded shelf", 5000, () -> shelf().size() == 3);
        assertNotEquals(STALE, token());
        assertEquals(2, new EBookHelper(app).getBookcase().size());
    }

    @Test
    public void staleTokenOfNeitherMemberNorGuestIsLeftAlone() throws Exception {
        // With no saved login the token is kept, and after 1.5 s only the add cell is shown.
        SharedPreferencesUtils.setToken(app, STALE);
        main = Robolectric.buildActivity(EBookActivity.class).setup().get();
        runFor(1500);
        assertEquals(STALE, token());
        assertEquals(Arrays.asList("+"), shelf());
    }

    @Test
    public void pullToRefreshAndBroadcastReloadTheShelf() throws Exception {
        launch(false);
        waitForShelf("1002 1003 1001 +");
        // Adds 1003 on the server without the app knowing; onRefresh picks it up, and it becomes
        // the single own book, placed first.
        call("http://app.ebook.example/app/book_api.php?act=addbookcase&token=" + token(), "aid=1003");
        shelfFragment().onRefresh();
        // Runs the refresh's delayed work on the main looper before polling the grid.
        later(600);
        waitForShelf("1003 1002 1001 +");
        assertEquals(1, new EBookHelper(app).getBookcase().size());
        // A second addition on the server, this time picked up through the broadcast instead of a
        // refresh.
        call("http://app.ebook.example/app/book_api.php?act=addbookcase&token=" + token(), "aid=1001");
        app.sendBroadcast(new Intent("com.ebookcase.action").putExtra("isUpdateBookcase", true));
        waitFor("the reloaded shelf", 5000, () -> new EBookHelper(app).getBookcase().size() == 2);

        // Before the switch-user broadcast, 1001 gets a saved chapter and 1003's directory is
        // deleted, so only 1001 has local files.
        FileUtils.saveChapter(app, "1001", "100101", "text");
        FileUtils.deleteBookDir(app, "1003");
        app.sendBroadcast(new Intent("com.ebookcase.action").putExtra("isSwitchUser", true));
        runFor(100);
        assertEquals("another user: books without local files leave the shelf", 1, new EBookHelper(app).getBookcase().size());
        assertEquals("1001", shelf().get(0));
    }

    @Test
    public void pulledHeaderSettlesBackToItsHeight() throws Exception {
        // Built on a plain activity instead of the shelf, so that only the pull view's own touch
        // handling is exercised.
        MyDownUpScrollView pull = new MyDownUpScrollView(Robolectric.buildActivity(Activity.class).setup().get());
        View top = pull.getChildAt(0);
        int rest = top.getLayoutParams().height;
        // Press at y=800 and drag to 1000, which is 200 px down; the header must grow past its
        // resting height.
        pull.onTouch(pull, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 800, 0));
        pull.onTouch(pull, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1000, 0));
        assertTrue(top.getLayoutParams().height > rest);
        pull.onTouch(pull, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1000, 0)); // 160 px out, not a multiple of 3
        // Lets the settle-back steps run; the height must end exactly at its resting value.
        runFor(500);
        assertEquals(rest, top.getLayoutParams().height);
    }

    @Test
    public void openingABookStartsTheReaderAtItsSavedChapter() throws Exception {
        launchDemo();
        // With 1001's files deleted, opening the book must fetch the catalogue and the saved
        // chapter, 100102 at position 120, again.
        FileUtils.deleteBookDir(app, "1001");
        new EBookHelper(app).addBookSave("1001", "100102", "第二章 迷路的人", "", 0.4f, 120);
        tap("1001");
        Intent[] started = new Intent[1];
        waitFor("the reader", 8000, () -> (started[0] = nextStarted(ReadActivity.class)) != null);
        assertEquals("100102", ReadingBookData.getInstance().getCatalog().getId());
        assertEquals(120, ReadingBookData.getInstance().getBookDesc().getPosition());
        assertEquals(3, ReadingBookData.getInstance().getCatalogCount());
        assertTrue(FileUtils.hasChapter(app, "1001", "100102"));
        assertNotNull("the catalogue is kept", FileUtils.readBookFile(app, "1001"));
        // Waits until no thread has an EBookCase frame on its stack, so that the background open
        // has ended before the reader is created.
        waitFor("the reading thread's end", 5000, () -> Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(EBookCase.class.getName()))));
        ReadActivity reader = open(ReadActivity.class, started[0]);
        waitFor("the saved chapter on the page", 5000, () -> reader.getPageFactory().getCurrentChapter() != null
                && "100102".equals(reader.getPageFactory().getCurrentChapter().getChapterid()));

        // With the server stopped and the shared reading data cleared, the second tap can only
        // work from the catalogue the first tap kept on disk.
        StubServer.stop();
        ReadingBookData.getInstance().clear();
        tap("1001");
        waitFor("the reader from the cached catalogue", 8000, () -> nextStarted(ReadActivity.class) != null);
        assertEquals("100102", ReadingBookData.getInstance().getCatalog().getId());
    }

    @Test
    public void editModeRemovesOwnAndRecommendedBooks() throws Exception {
        launchDemo();
        // A saved chapter gives 1001 local files, so the removal can be seen deleting them.
        FileUtils.saveChapter(app, "1001", "100101", "text");
        view(main, "editor").performClick();
        runFor(100);
        // In edit mode own books show the delete mark and recommendations show the shade.
        assertEquals(View.VISIBLE, cell("1001").findViewById(R.id.delete).getVisibility());
        assertEquals(View.VISIBLE, cell("1003").findViewById(R.id.shade).getVisibility());
        // Index 3 is the add cell in the four-cell demo shelf.
        assertEquals("no mark on the add cell", View.GONE, grid().getChildAt(3).findViewById(R.id.delete).getVisibility());
        tap("1001");
        runFor(100);
        assertEquals(Arrays.asList("1002", "1003", "+"), shelf());
        waitFor("server removal", 5000, () -> !serverShelf().contains("\"1001\""));
        waitFor("files removal", 5000, () -> !FileUtils.hasBook(app, "1001"));
        assertEquals(1, new EBookHelper(app).getBookcase().size());
        tap("1003");
        runFor(100);
        assertEquals(Arrays.asList("1002", "+"), shelf());
        view(main, "editor").performClick();
        reload();
        assertEquals("1003 stays away; 1001, off the shelf, is a recommendation again",
                Arrays.asList("1002", "1001", "+"), shelf());
        // Every queued URL that mentions the bookcase must start with https, as the assertion
        // message states.
        for (String url : urls) {
            if (url.contains("bookcase")) assertTrue("token and session over https: " + url, url.startsWith("https://"));
        }
    }

    @Test
    public void twoRemovalsInQuickSuccessionRemoveBothBooks() throws Exception {
        launchDemo();
        FileUtils.saveChapter(app, "1001", "100101", "text");
        FileUtils.saveChapter(app, "1002", "100201", "text");
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        HttpListener.delBookListener listener = new HttpListener.delBookListener() {
            @Override
            public void onResult(boolean isDel) {
                answers.add(isDel);
            }

            @Override
            public void onError(String msg) {
                // An error is recorded as false, so the wait still ends after two answers of
                // either kind.
                answers.add(false);
            }
        };
        HttpBookCase http = new HttpBookCase(main);
        // Both deletions are sent from one HttpBookCase without waiting for the first answer, and
        // both must take effect on the server and on disk.
        http.deleteBook(listener, "1001", token());
        http.deleteBook(listener, "1002", token());
        waitFor("both answers", 5000, () -> answers.size() == 2);
        String held = serverShelf();
        assertFalse(held, held.contains("\"1001\"") || held.contains("\"1002\""));
        assertFalse("files removal", FileUtils.hasBook(app, "1001") || FileUtils.hasBook(app, "1002"));
    }

    @Test
    public void removalWithStaleTokenSignsInAgainAndRetries() throws Exception {
        launchDemo();
        // The token is replaced after launch, so the removal's first request carries STALE; the
        // app must sign in again and repeat the removal.
        SharedPreferencesUtils.setToken(app, STALE);
        view(main, "editor").performClick();
        tap("1002");
        waitFor("a fresh token", 5000, () -> !STALE.equals(token()));
        waitFor("server removal", 5000, () -> !serverShelf().contains("\"1002\""));
    }

    @Test
    public void downloadProgressOnCellsAndOfflineBanner() throws Exception {
        launchDemo();
        // downloadNorWait broadcasts carry one book's progress as a percent string; iscancle set
        // to true ends the display and restores the unread label.
        Intent progress = new Intent("com.ebookcase.action").putExtra("downloadNorWait", true).putExtra("bookId", "1001");
        app.sendBroadcast(new Intent(progress).putExtra("percent", "42.0").putExtra("iscancle", false));
        runFor(100);
        CircleProgressBar bar = cell("1001").findViewById(R.id.circleProgressBar);
        assertEquals("下载42.0%", text(cell("1001"), R.id.tvReadDownload).getText());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, cell("1002").findViewById(R.id.circleProgressBar).getVisibility());
        app.sendBroadcast(new Intent(progress).putExtra("percent", "50.0").putExtra("iscancle", true));
        runFor(100);
        assertEquals("未读", text(cell("1001"), R.id.tvReadDownload).getText());
        assertEquals(View.GONE, bar.getVisibility());

        ShadowConnectivityManager net = Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The current network info is kept so it can be restored; setting null makes the app see
        // no active network.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        net.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(100);
        assertEquals(View.VISIBLE, view(main, "ll_nonet").getVisibility());
        assertFalse(((SwipeRefreshLayout) view(main, "swiperefreshlayout")).isEnabled());
        net.setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(100);
        assertEquals(View.GONE, view(main, "ll_nonet").getVisibility());
        assertTrue(((SwipeRefreshLayout) view(main, "swiperefreshlayout")).isEnabled());
    }

    @Test
    public void updateCheckIsAnsweredWithoutAPrompt() throws Exception {
        // The shelf asks this on opening (EBookCase.checkAppUpdate); asked here alone, as its answer cancels
        // every request under the same tag.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // "none" means no answer yet, because the callback may deliver null.
        final Object[] got = {"none"};
        new HttpUpdateApkVersion(screen).checkUpdate(info -> got[0] = info);
        waitFor("the update answer", 5000, () -> !"none".equals(got[0]));
        assertNull("the hidden charset leaves the answer unread", got[0]);
        // Opening the shelf makes its own update request; no dialog may follow within a second.
        main = Robolectric.buildActivity(EBookActivity.class).setup().get();
        runFor(1000);
        assertNull("no prompt on the shelf", ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateDownloadCutShortSaysItFailedAndExits() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-shot local server on a free port: the thread answers a single request with a
        // header that promises 100000 bytes, sends only a few, then closes, so the download ends
        // short.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(System.getProperty("stub.server.host", "127.0.0.1")));
        new Thread(() -> {
            try (Socket s = server.accept()) {
                s.getInputStream().read(new byte[4096]);
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nPK only the start".getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        AtomicInteger exits = new AtomicInteger();
        // trapExits gets the counter that the last wait polls and returns the security manager it
        // replaces, which finally puts back before closing the socket.
        SecurityManager before = trapExits(exits);
        try {
            new UpdateApkUtil(screen, "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/a.apk");
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            waitFor("the failure message", 5000, () -> String.valueOf(Shadows.shadowOf(dialog).getMessage()).startsWith("下载失败"));
            // Allows 12 s because the exit is expected 10 s after the failure message.
            waitFor("the exit 10 s later", 12000, () -> exits.get() > 0);
        } finally {
            System.setSecurityManager(before);
            server.close();
        }
    }

    @Test
    public void searchOpensFromShelfAndBookCity() throws Exception {
        main = Robolectric.buildActivity(EBookActivity.class).setup().get();
        // Two entry points are tested: the shelf's search button, then the search in the book-city
        // tab, reached through RelativeLayout_label_two.
        view(main, "search").performClick();
        assertNotNull(nextStarted(SearchActivity.class));
        view(main, "RelativeLayout_label_two").performClick();
        runFor(100);
        view(main, "top_search").performClick();
        assertNotNull(nextStarted(SearchActivity.class));
    }
}
