/*
 * Drives the app's web screens under Robolectric against a StubServer that is started once for the
 * whole class, so server state such as guest accounts and shelves carries from one test to the
 * next. Each test opens an activity, hands JSON messages to the page's bridge object the way page
 * script would, and then checks shadow state: the last loaded URL, the started intents, the
 * broadcasts and the evaluated JavaScript. runFor and waitFor spend real time looping the main
 * looper, so network replies can land. later only moves the looper's fake clock forward, which
 * runs delayed posts at once.
 */
package com.beldarix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.beldarix.activity.*;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.Share;
import com.beldarix.bean.TopMenu;
import com.beldarix.bean.UpdateApkInfo;
import com.beldarix.fragment.EBookCity;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.read.ReadingBookData;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.view.LoadingWebView;
import com.beldarix.view.UpdateApkDialog;
import com.beldarix.view.WVJBWebViewClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.StubServer;

import static com.beldarix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The book city tabs, detail, category, search, about/disclaimer/download/upgrade pages, share, swipe back. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebScreensTest {

    /**
     * Base for the menu and category URLs the tests build; it has no query, so a token arrives as
     * "?token=" (see the m2.html check).
     */
    private static final String CITY = "http://app.bookcity.example/city/";
    /**
     * Ends in "aid=", so the app appends a token with "&": BOOK_PAGE + "1001" becomes BOOK_PAGE +
     * "1001&token=tk3".
     */
    private static final String BOOK_PAGE = "http://app.bookcity.example/info.php?aid=";

    @BeforeClass
    public static void server() throws Exception {
        // Called only here and not per test, so the guest account, shelf and downloads made by one
        // test remain visible to later tests.
        freshServer();
    }

    @Test
    public void bookCityShowsErrorPanelWithoutMenusThenTabsPagesAndBridge() throws Exception {
        Application app = app();
        // Without saved menus the city tab has nothing to build, so the first half of this test
        // checks the fallback panel.
        SharedPreferencesUtils.setToken(app, "tk1");
        EBookActivity main = cityTab(app, "two");
        final View error = cityView(main, "web_error");
        // waitFor loops the main looper for up to 5 s of real time until the failed menu fetch
        // shows the panel.
        waitFor("error panel (the menu URL is hidden)", 5000, () -> error.getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) cityView(main, "group")).getChildCount());

        saveMenus(app, "MENU_TYPE"); // menus only HttpTopMenu (its URL hidden) saves: as if a past load had
        // A second main screen reads the three saved menus, so the tab group below holds one child
        // per saveMenus entry.
        EBookActivity again = cityTab(app, "two");
        ViewGroup tabs = cityView(again, "group");
        assertEquals(3, tabs.getChildCount());
        List<WebView> pages = pages(again);
        // Only page 0 loads while the screen is built, and its URL carries no token. Page 2's last
        // URL stays null until its tab is clicked.
        assertEquals("page 0 loads at once, no token", CITY + "m0.html", url(pages.get(0)));
        assertNull("other pages load on first selection", url(pages.get(2)));
        tabs.getChildAt(2).performClick();
        // CITY + "m2.html" has no query, so the token is joined with "?".
        assertEquals(CITY + "m2.html?token=tk1", url(pages.get(2)));

        // self "0" starts the detail screen; its extras carry the unescaped name and the URL
        // without a token.
        send(pages.get(0), info("%u706F%u5854", BOOK_PAGE + "1001", "0"));
        Intent detail = nextStarted(BookDetailsActivity.class);
        assertEquals("灯塔", detail.getStringExtra("aname"));
        assertEquals(BOOK_PAGE + "1001", detail.getStringExtra("url"));
        // Home on the detail page, then leaving tab two and returning, must put the pager back on
        // page 0. runFor(20) lets the posted work run before the check.
        view(open(BookDetailsActivity.class, detail), "home").performClick();
        view(again, "RelativeLayout_label_one").performClick();
        view(again, "RelativeLayout_label_two").performClick();
        runFor(20);
        assertEquals("home on a detail page: back to the first tab", 0, ((ViewPager) cityView(again, "pager")).getCurrentItem());
        // The callbackId that send() attaches comes back as the responseId of the app's reply to
        // page 0. Only the "cb_1_" prefix is compared.
        assertTrue("the page's callback gets the answer", js(pages.get(0)).startsWith(
                "WebViewJavascriptBridge._handleMessageFromJava(\"{\\\"responseId\\\":\\\"cb_1_"));

        WVJBWebViewClient client = client(pages.get(0));
        client.onReceivedError(pages.get(0), WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url(pages.get(0)));
        // This is the panel inside page 0's own container, which is a different view from the
        // fragment-level web_error used for menu failures.
        View pageError = ((View) pages.get(0).getParent()).findViewById(ResourceUtil.getIdResId(app, "web_error"));
        assertEquals(View.VISIBLE, pageError.getVisibility());
        // The retry button hides the panel at once but reloads on a delayed post, so the reload
        // count stays at 0 until the clock moves.
        pageError.findViewById(ResourceUtil.getIdResId(app, "bt_reload")).performClick();
        assertEquals(View.GONE, pageError.getVisibility());
        // Moving the fake clock by 1100 ms passes the retry delay without any real waiting.
        later(1100);
        assertEquals("the retry button reloads a second later", 1, shadowOf(pages.get(0)).getReloadInvocations());
        client.onReceivedError(pages.get(0), WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url(pages.get(0)));
        runFor(850);
        pageError.performClick();
        assertEquals("a tap on the panel reloads at once", 2, shadowOf(pages.get(0)).getReloadInvocations());
        // A one-element array lets the lambda count queued volley requests tagged "topMenu" while
        // the local stays effectively final.
        int[] menuRequests = {0};
        EbookApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && "topMenu".equals(request.getTag())) menuRequests[0]++;
        });
        runFor(850); // past the last tap's debounce
        // Two DOWN/UP pairs go straight to the fragment's error panel with identical timestamps.
        // Only the first should queue a menu request.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            error.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            error.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        assertEquals("a quick second tap on the panel asks for the menus no more", 1, menuRequests[0]);
    }

    @Test
    public void bookDetailPageLoadsWithTokenAndRunsItsActs() throws Exception {
        Application app = app();
        // Running WelcomeActivity makes the app fetch a guest token from the server, and the
        // detail URL must then carry that token.
        String token = guestToken(app);
        BookDetailsActivity page = detailFromCity(app, "1001");
        WebView web = web(page);
        assertEquals(BOOK_PAGE + "1001&token=" + token, url(web));
        // openStream throws if the server does not answer this URL, so a page the server doesn't
        // serve fails the test here.
        new URL(url(web)).openStream().close(); // served by the stand-in server

        // Clearing the list first makes get(0) the broadcast from this addBookcase message.
        shadowOf(app).clearBroadcastIntents();
        send(web, "{\"act\":\"addBookcase\"}");
        assertEquals("com.ebookcase.action", shadowOf(app).getBroadcastIntents().get(0).getAction());

        send(web, "{\"act\":\"login\"}");
        Intent login = nextStarted(LoginActivity.class);
        assertEquals("EBookCity", login.getStringExtra("type"));
        SharedPreferencesUtils.setToken(app, "after-login");
        // The token is changed before the result arrives. With RESULT_CANCELED the page must not
        // reload, so the old token remains in the URL.
        shadowOf(page).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals("back from login without logging in: no reload", BOOK_PAGE + "1001&token=" + token, url(web));
        shadowOf(page).receiveResult(login, Activity.RESULT_OK, null);
        // With RESULT_OK the page reloads and picks up the token that is stored now.
        assertEquals(BOOK_PAGE + "1001&token=after-login", url(web));
        // The guest token is restored so the download below runs as the guest whose shelf
        // guestShelves reads.
        SharedPreferencesUtils.setToken(app, token);

        // The download both puts 1003 on the server-side shelf and fetches its chapters. The test
        // waits for chapter 100303 on disk and for an empty download queue.
        send(web, "{\"act\":\"download\",\"aid\":\"1003\",\"lastupdate\":\"1764979200\"}");
        waitFor("book on the server shelf", 8000, () -> guestShelves().contains("1003"));
        waitFor("book downloaded, queue done", 8000, () -> FileUtils.hasChapter(app, "1003", "100303")
                && DownloadChapterFile.getQueue().isEmpty());

        send(web, "{\"act\":\"read\",\"aid\":\"1001\",\"cid\":\"100101\",\"checkcase\":\"1\",\"cname\":\"c\"}");
        // The read act opens the reader only after its own asynchronous work, so this polls
        // nextStarted until it appears. ReadingBookData then holds the chosen book and chapter.
        waitFor("reader opened", 8000, () -> nextStarted(ReadActivity.class) != null);
        assertEquals("1001", ReadingBookData.getInstance().getBookDesc().getBookid());
        assertEquals("100101", ReadingBookData.getInstance().getCatalog().getId());
    }

    @Test
    public void categoryPageFetchesBookInfoBeforeReading() throws Exception {
        Application app = app();
        // The book-select tab (label_four) reads menus saved under MENUSTORE_TYPE rather than
        // MENU_TYPE.
        saveMenus(app, "MENUSTORE_TYPE");
        SharedPreferencesUtils.setToken(app, "tk2");
        EBookActivity main = cityTab(app, "four");
        // A sort.php URL sent from this tab opens the category screen, not the detail screen.
        send(pages(main).get(0), info("%E5%88%86%E7%B1%BB", CITY + "sort.php?t=1", "0"));
        Intent open = nextStarted(BookTypeDetailsActivity.class);
        assertEquals("分类", open.getStringExtra("aname"));
        BookTypeDetailsActivity page = open(BookTypeDetailsActivity.class, open);
        WebView web = web(page);
        // This URL already has a query, so the token is joined with "&".
        assertEquals(CITY + "sort.php?t=1&token=tk2", url(web));

        send(web, info("x", BOOK_PAGE + "1002", "0"));
        assertEquals(BOOK_PAGE + "1002", nextStarted(BookDetailsActivity.class).getStringExtra("url"));
        send(web, "{\"act\":\"login\"}");
        // A successful login reloads the category page itself with the stored token, which is
        // still tk2 here.
        shadowOf(page).receiveResult(nextStarted(LoginActivity.class), Activity.RESULT_OK, null);
        assertEquals("after login the category page itself reloads", CITY + "sort.php?t=1&token=tk2", url(web));

        // checkcase is "0" in this message, and the reader still opens. The asserted name and
        // author come from the server's act=book reply, not from this message.
        send(web, "{\"act\":\"read\",\"aid\":\"1002\",\"cid\":\"100201\",\"checkcase\":\"0\",\"cname\":\"c\"}");
        waitFor("reader opened", 8000, () -> nextStarted(ReadActivity.class) != null);
        assertEquals("name from act=book", "山城茶馆", ReadingBookData.getInstance().getBookDesc().getBookname());
        assertEquals("许青", ReadingBookData.getInstance().getBookDesc().getAuthor());
    }

    @Test
    public void searchChecksKeywordLoadsSearchUrlAndOpensResults() throws Exception {
        Application app = app();
        saveMenus(app, "MENU_TYPE");
        EBookActivity main = cityTab(app, "two");
        cityView(main, "top_search").performClick();
        SearchActivity search = open(SearchActivity.class, nextStarted(SearchActivity.class));
        WebView web = ((LoadingWebView) view(search, "webview")).getWebView();
        String first = url(web);

        view(search, "iv_search").performClick();
        // An empty keyword shows only a toast. The URL check below confirms that nothing new was
        // loaded.
        assertEquals("请输入搜索的内容", ShadowToast.getTextOfLatestToast());
        assertEquals("no search without a keyword", first, url(web));

        ((TextView) view(search, "edit")).setText("灯塔 & 茶");
        view(search, "iv_search").performClick();
        // The keyword is form-encoded in UTF-8: the spaces become "+", the "&" becomes "%26", and
        // the Chinese characters become percent escapes. It is appended as ?s= to the search URL
        // stored in preferences.
        assertEquals(SharedPreferencesUtils.getGet(app) + "?s=" + URLEncoder.encode("灯塔 & 茶", "UTF-8"), url(web));

        send(web, info("%E7%81%AF%E5%A1%94", BOOK_PAGE + "1001", "1"));
        // self "1" keeps the results page in place, so no detail intent is queued.
        assertNull("self 1 stays on the results", nextStarted(BookDetailsActivity.class));
        send(web, info("%E7%81%AF%E5%A1%94", BOOK_PAGE + "1001", "0"));
        Intent detail = nextStarted(BookDetailsActivity.class);
        assertEquals("灯塔", detail.getStringExtra("aname"));
        assertEquals(BOOK_PAGE + "1001", detail.getStringExtra("url"));
    }

    @Test
    public void aboutDisclaimerDownloadAndUpgradePagesLoadWithSpinner() throws Exception {
        Application app = app();
        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        view(settings, "layout3").performClick();
        AboutActivity about = open(AboutActivity.class, nextStarted(AboutActivity.class));
        WebView web = onlyWeb(about);
        // The about URL carries the version and the package name with dots turned into
        // underscores, so a package "a.b" gives "package=a_b".
        assertEquals("http://app.reader.example/about.php?version=V1&package=" + app.getPackageName().replace('.', '_'), url(web));
        new URL(url(web)).openStream().close(); // served by the stand-in server
        assertEquals("no plain http inside a secure page", WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        View spinner = view(about, "loading_bar");
        // Calling the chrome client directly imitates load progress. The spinner stays visible at
        // 40 and at 100, and it hides only after the delay moved by later(1100).
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        later(1100);
        assertEquals("spinner hides a second after the page is done", View.GONE, spinner.getVisibility());

        view(settings, "layout5").performClick();
        MianZeActivity mianze = open(MianZeActivity.class, nextStarted(MianZeActivity.class));
        assertEquals("http://app.reader.example/mianze.html", url(onlyWeb(mianze)));

        // The download screen loads whatever URL is stored in preferences, so the test sets it
        // first.
        SharedPreferencesUtils.setAppDownloadUrl(app, "http://app.reader.example/about.php");
        AppDownloadActivity download = open(AppDownloadActivity.class, new Intent(app, AppDownloadActivity.class));
        assertEquals("http://app.reader.example/about.php", url(onlyWeb(download)));
        view(download, "back").performClick();
        // Back finishes the download screen and starts the main screen again.
        assertTrue(download.isFinishing());
        assertNotNull(nextStarted(EBookActivity.class));

        UpdateApkInfo info = new UpdateApkInfo();
        info.setTitle("2.0");
        info.setContent("新#修正");
        info.setDownurl("http://app.reader.example/about.php");
        UpdateApkDialog dialog = new UpdateApkDialog(settings, info);
        // The listener's methods are empty; the test only needs a listener in place before show
        // and the update click.
        dialog.setDialogListener(new UpdateApkDialog.DialogListener() {
            public void onUpdate() { }
            public void onClose() { }
        });
        dialog.show();
        // The update button opens the upgrade screen, which loads the info's download URL.
        dialog.findViewById(ResourceUtil.getIdResId(app, "btn_dialog_update")).performClick();
        UpdateApkActivity upgrade = open(UpdateApkActivity.class, nextStarted(UpdateApkActivity.class));
        assertEquals("http://app.reader.example/about.php", url(onlyWeb(upgrade)));
    }

    @Test
    public void shareFromDetailPageAndMyTabGoesToTheShareSheet() throws Exception {
        Application app = app();
        BookDetailsActivity page = detailFromCity(app, "1002");
        StringBuilder intro = new StringBuilder();
        // 30 copies of six characters make an intro of 180 characters. The share text must keep
        // only the first 140.
        for (int i = 0; i < 30; i++) {
            intro.append("一二三四五六");
        }
        send(web(page), "{\"act\":\"shareMenu\",\"title\":\"山城茶馆\",\"imgurl\":\"\",\"intro\":\"" + intro
                + "\",\"url\":\"" + BOOK_PAGE + "1002\"}");
        Intent send = shared(app);
        assertEquals("山城茶馆", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the title, the intro cut to 140 characters and the page URL, each on
        // its own line.
        assertEquals("山城茶馆\n" + intro.substring(0, 140) + "\n" + BOOK_PAGE + "1002", send.getStringExtra(Intent.EXTRA_TEXT));

        // The text from the "my" tab takes the Share's fourth, third and first constructor
        // arguments in that order, one per line; the empty second argument does not appear.
        SharedPreferencesUtils.setShare(app, new Share(CITY, "", "好书", "书城"));
        EBookActivity main = cityTab(app, "three");
        view(main, "layout3").performClick();
        assertEquals("书城\n好书\n" + CITY, shared(app).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void swipeFromLeftEdgeClosesDetailAndBridgeIsIgnoredWhileDragging() throws Exception {
        Application app = app();
        BookDetailsActivity page = detailFromCity(app, "1001");
        View decor = page.getWindow().getDecorView();
        int width = decor.getWidth();
        long t = SystemClock.uptimeMillis();
        // The drag starts at x=2, on the left edge, and moves in steps of 40 up to two thirds of
        // the width. Each event time is t plus x.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 300, 0));
        for (int x = 20; x <= width * 2 / 3; x += 40) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        shadowOf(app).clearBroadcastIntents();
        // The bridge message is sent mid-drag and must produce no broadcast.
        send(web(page), "{\"act\":\"addBookcase\"}");
        assertTrue("ignored while dragging", shadowOf(app).getBroadcastIntents().isEmpty());
        assertFalse(page.isFinishing());
        // Releasing at two thirds of the width, which is past one third, must close the screen
        // once the closing motion finishes.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, width * 2 / 3, 300, 0));
        send(web(page), "{\"act\":\"addBookcase\"}");
        // After release the bridge works again, so the same message now sends one broadcast.
        assertEquals("let through once released", 1, shadowOf(app).getBroadcastIntents().size());
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(width, decor.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888));
        // Up to 50 steps each move the fake clock by 20 ms and redraw the decor. The loop stops as
        // soon as the activity is finishing.
        for (int i = 0; i < 50 && !page.isFinishing(); i++) {
            later(20);
            decor.draw(canvas);
        }
        assertTrue("released past a third of the width: the screen closes", page.isFinishing());

        // Home sets the static returnToHome flag and back clears it, even though this screen is
        // already finishing.
        view(page, "home").performClick();
        assertTrue(EBookActivity.returnToHome);
        view(page, "back").performClick();
        assertFalse(EBookActivity.returnToHome);
    }

    // ---- rules ----

    @Test
    public void bridgeTransportAndMessageRules() throws Exception {
        Application app = app();
        saveMenus(app, "MENU_TYPE");
        EBookActivity main = cityTab(app, "two");
        WebView web = pages(main).get(0);
        WVJBWebViewClient client = client(web);
        // Calling onPageFinished by hand makes the client inject the bridge script through
        // evaluateJavascript.
        client.onPageFinished(web, url(web));
        runFor(20);
        assertTrue("the page gets the bridge script", js(web).contains("window.WebViewJavascriptBridge = {"));

        String msg = "{\"data\":{\"act\":\"info\",\"aname\":\"a\",\"url\":\"" + BOOK_PAGE + "1003\",\"self\":\"0\"}}";
        assertTrue(client.shouldOverrideUrlLoading(web, "wvjbscheme://send?msg=" + URLEncoder.encode(msg, "UTF-8")));
        runFor(20);
        assertEquals("iframe transport", BOOK_PAGE + "1003", nextStarted(BookDetailsActivity.class).getStringExtra("url"));
        assertFalse("ordinary links load in place", client.shouldOverrideUrlLoading(web, CITY + "x.html"));

        send(web, info("a", BOOK_PAGE + "1003", "1"));
        assertNull("self 1 opens nothing", nextStarted(BookDetailsActivity.class));
        // A host outside the app's domain goes to an ACTION_VIEW intent, which is read directly
        // because nextStarted only matches a component class.
        send(web, info("a", "http://elsewhere.example/b", "0"));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals("another host opens outside", Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://elsewhere.example/b", out.getDataString());
        send(web, info("a", "http://m.app.bookcity.example/b", "0"));
        // A subdomain of the app's host still opens the in-app detail screen.
        assertNotNull("a subdomain is the app's own", nextStarted(BookDetailsActivity.class));
        // A message that is not a JSON object must be tolerated: the test only continues, and the
        // next message still works.
        send(web, "\"not an object\"");
        // redirectMenu selects tab index 2, which then shows the app's "red" color.
        send(web, "{\"act\":\"redirectMenu\",\"index\":\"2\"}");
        ViewGroup tabs = cityView(main, "group");
        assertEquals(app.getResources().getColor(ResourceUtil.getColorId(app, "red")),
                ((TextView) tabs.getChildAt(2)).getCurrentTextColor());
    }

    @Test
    public void detailPageAddsTokenOnlyOnItsOwnHostAndSelfZeroReloadsInPlace() throws Exception {
        Application app = app();
        SharedPreferencesUtils.setToken(app, "tk3");
        BookDetailsActivity page = detailFromCity(app, "1001");
        WebView web = web(page);
        send(web, info("%E8%8C%B6", BOOK_PAGE + "1002", "1"));
        assertEquals("self 1: the page stays", BOOK_PAGE + "1001&token=tk3", url(web));
        // On the detail page, self "0" reloads this same screen with the new URL and token and
        // shows the name in topName. web is re-read because the loading view may hold a new
        // WebView.
        send(web, info("%E8%8C%B6", BOOK_PAGE + "1002", "0"));
        web = web(page);
        assertEquals(BOOK_PAGE + "1002&token=tk3", url(web));
        assertEquals("茶", ((TextView) view(page, "topName")).getText().toString());
        // The token is added only on the app's own host, so this URL loads as given.
        send(web, info("x", "http://static.reader.example/p?a=1", "0"));
        assertEquals("no token for another host", "http://static.reader.example/p?a=1", url(web(page)));
        // An empty URL loads nothing, so the previous URL remains the last one loaded.
        send(web(page), info("x", "", "0"));
        assertEquals("http://static.reader.example/p?a=1", url(web(page)));
    }

    // ---- helpers ----

    private static void saveMenus(Application app, String type) {
        ArrayList<TopMenu> menus = new ArrayList<TopMenu>();
        // The order of this list is the tab order: m0 is page 0 and m2 is page 2.
        for (String[] m : Arrays.asList(new String[]{"推荐", "m0.html"}, new String[]{"分类", "m1.html"}, new String[]{"排行", "m2.html"})) {
            menus.add(new TopMenu(m[0], CITY + m[1]));
        }
        SharedPreferencesUtils.saveMenus(app, menus, type);
    }

    /** The text handed to the system share sheet. */
    private static Intent shared(Application app) {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Sharing goes through a chooser, and the actual send intent sits in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String info(String name, String url, String self) {
        // The JSON is plain concatenation with no escaping, so name and url must not contain
        // quotes or backslashes.
        return "{\"act\":\"info\",\"aname\":\"" + name + "\",\"url\":\"" + url + "\",\"self\":\"" + self + "\"}";
    }

    /** The main screen with the book city (label_two) or book select (label_four) tab shown. */
    private static EBookActivity cityTab(Application app, String label) throws Exception {
        // Each call builds a new main screen. runFor(100) then gives the tab switch and the first
        // page load real time to settle.
        EBookActivity main = open(EBookActivity.class, new Intent(app, EBookActivity.class));
        main.findViewById(ResourceUtil.getIdResId(main, "RelativeLayout_label_" + label)).performClick();
        runFor(100);
        return main;
    }

    private static String guestToken(Application app) throws Exception {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The welcome screen asks the server for a guest token. This polls preferences for up to 5
        // s until it is non-empty.
        waitFor("guest token", 5000, () -> SharedPreferencesUtils.getToken(app).length() > 0);
        return SharedPreferencesUtils.getToken(app);
    }

    /** Opens the book city with saved menus and taps a book on its first page, as the page's script would. */
    private static BookDetailsActivity detailFromCity(Application app, String bookId) throws Exception {
        saveMenus(app, "MENU_TYPE");
        EBookActivity main = cityTab(app, "two");
        // The book name is sent %-escaped, as page script sends it.
        send(pages(main).get(0), info("%E4%B9%A6", BOOK_PAGE + bookId, "0"));
        return open(BookDetailsActivity.class, nextStarted(BookDetailsActivity.class));
    }

    /** The one web tab shown (book city or book select). */
    private static EBookCity city(EBookActivity main) {
        // Both web tabs use EBookCity, so this returns the first one found among the fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof EBookCity) {
                return (EBookCity) f;
            }
        }
        throw new AssertionError("no web tab");
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V cityView(EBookActivity main, String id) throws Exception {
        // The search starts at the fragment's root, so ids such as web_error resolve inside the
        // shown tab.
        return (V) city(main).getView().findViewById(ResourceUtil.getIdResId(main, id));
    }

    /** The pager's web views in page order. */
    @SuppressWarnings("unchecked")
    private static List<WebView> pages(EBookActivity main) throws Exception {
        // webViews is private, so it is read by reflection. A rename of that field breaks this
        // helper at runtime, not at compile time.
        java.lang.reflect.Field field = EBookCity.class.getDeclaredField("webViews");
        field.setAccessible(true);
        List<WebView> list = new ArrayList<WebView>();
        for (LoadingWebView page : (List<LoadingWebView>) field.get(city(main))) {
            // Each page must be attached to the pager; the helper returns the inner WebView that
            // each LoadingWebView wraps.
            assertNotNull("each page is in the pager", page.getParent());
            list.add(page.getWebView());
        }
        return list;
    }

    private static WebView web(Activity detail) {
        // Detail-style screens wrap the WebView in a LoadingWebView with id "webview".
        return ((LoadingWebView) view(detail, "webview")).getWebView();
    }

    private static WebView onlyWeb(Activity page) {
        // These screens use a plain WebView with id "loading_webview".
        return view(page, "loading_webview");
    }

    private static String url(WebView web) {
        // null until something is loaded, which is what the page 2 check relies on.
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String js(WebView web) {
        // String.valueOf turns a null script into "null", so startsWith and contains fail the
        // assertion instead of throwing.
        return String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
    }

    private static WVJBWebViewClient client(WebView web) {
        return (WVJBWebViewClient) shadowOf(web).getWebViewClient();
    }

    /** What the page's WebViewJavascriptBridge.send(data, callback) hands to the app's JS interface object. */
    private static void send(WebView web, String data) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("WVJBInterface");
        // getMethod finds only public methods. setAccessible is still needed to invoke one
        // declared in a class that is not public.
        Method send = bridge.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        // The message wraps the data with a fixed callbackId, and the reply check on page 0 looks
        // for it.
        send.invoke(bridge, "{\"data\":" + data + ",\"callbackId\":\"cb_1_1700000000000\"}");
        // The bridge hands work to the main thread, so the looper runs briefly before any
        // assertion.
        runFor(20);
    }

    /** Lets the app's fake clock run on (its delayed posts). */
    private static void later(long ms) {
        // Moves the paused looper's clock by ms and runs the posts that fall due, with no real
        // waiting.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The guests' shelves in the stand-in server's accounts file. */
    private static String guestShelves() throws Exception {
        StringBuilder shelves = new StringBuilder();
        for (String line : java.nio.file.Files.readAllLines(new java.io.File(StubServer.running().stateDir(), "accounts.txt").toPath(),
                StandardCharsets.UTF_8)) {
            // Lines are tab-separated. Field 1 is the account name and field 5 is its shelf; lines
            // with five fields or fewer are skipped.
            String[] f = line.split("\t");
            if (f.length > 5 && f[1].startsWith("guest_")) {
                shelves.append(f[5]).append(' ');
            }
        }
        // Shelves are joined with spaces, so contains("1003") checks by substring.
        return shelves.toString();
    }
}
