/*
 * Drives the reader's offline download panel, chapter prefetch, chapter reports, the "more" menu
 * and leaving a book, through Robolectric against the book server. Each test opens a book through
 * a book page's "read" message and taps views found by resource name. It then checks cached files,
 * the static download queue, dialogs, toasts, started intents and the server's state files. The
 * queue is one static list shared by every DownloadChapterFile, so setUp empties it along with the
 * cached books. Helpers below move the fake clock past tap guards, switch networks, hang the book
 * host and build queue entries.
 */
package com.beldarix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.beldarix.activity.BookDetailsActivity;
import com.beldarix.activity.MianZeActivity;
import com.beldarix.activity.OtherSourceActivity;
import com.beldarix.activity.ReadActivity;
import com.beldarix.activity.SettingActivity;
import com.beldarix.activity.WelcomeActivity;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.db.EBookHelper;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.view.AddBookCaseDialog;
import com.beldarix.view.ChapterErrorTypeDialog;
import com.beldarix.view.DownLoadBookDialog;
import com.beldarix.view.DownloadFailDialog;
import com.beldarix.view.JudgeNetDialog;
import com.beldarix.view.TranscodingstatementDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import stub.server.StubServer;

import static com.beldarix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Offline download, prefetch and chapter loading, chapter reports, the "more" menu, leaving the reader. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReaderDownloadTest {

    @Before
    public void setUp() throws Exception {
        freshServer();
        FileUtils.clearAll(app());
        // downloadQueue is static and outlives each test. An entry left behind would sit at the
        // head, and a new book would only be queued behind it, as the queue test shows with
        // enqueue returning false.
        DownloadChapterFile.downloadQueue.clear();
    }

    @Test
    public void prereadPanelDownloadsChaptersTheReaderThenReadsOffline() throws Exception {
        // Opening a book caches its first two chapters only, so chapter 3 is what a download has
        // to fetch.
        ReadActivity r = openBook("1003", "100301");
        assertFalse("opening caches chapters 1-2 only", FileUtils.hasChapter(r, "1003", "100303"));
        r.readMenu.toggleMenu();
        click(r, "rea_menu_tab_preread");
        assertEquals(View.VISIBLE, view(r, "read_menu_preread").getVisibility());

        // With no active network, the download tap shows the no-network dialog and queues nothing.
        // Confirming the dialog only closes it.
        network(r, null);
        tapDownload(r);
        runFor(50);
        Dialog noNet = ShadowDialog.getLatestDialog();
        assertTrue(noNet instanceof JudgeNetDialog && noNet.isShowing());
        assertTrue(DownloadChapterFile.downloadQueue.isEmpty());
        dialogView(noNet, "tv_judge_net_confirm").performClick();
        assertFalse(noNet.isShowing());

        // On wifi the download starts with no dialog. While it runs, the panel shows ll_load and
        // the whole-book choice is disabled.
        network(r, wifi());
        tapDownload(r);
        assertEquals("panel shows the running download", View.VISIBLE, view(r, "ll_load").getVisibility());
        assertFalse(view(r, "ll_chapter_whole").isEnabled());
        // Done means both an empty queue and the download button back in view. After that, the
        // whole-book choice is enabled again and the progress bar is reset to 0.
        waitFor("download done", 5000, () -> DownloadChapterFile.downloadQueue.isEmpty()
                && view(r, "tvDownload").getVisibility() == View.VISIBLE);
        assertTrue(view(r, "ll_chapter_whole").isEnabled());
        assertEquals(0, ((ProgressBar) view(r, "progressBar")).getProgress());
        // No range was picked, so the whole book comes as one zip. The record then counts all 3
        // chapters, and the zip file is deleted once it is unpacked.
        assertEquals("the whole book, the default choice", 3,
                FileUtils.loadDownloadRecord(r, "1003", "100301").getDownloadChapterCount());
        assertFalse("the zip is removed once unpacked", new File(FileUtils.getBookDir(r), "1003.zip").exists());

        // Every chapter is already on disk, so asking for the next chapters only toasts the
        // allexist string and queues nothing.
        click(r, "ll_chapter_10");
        tapDownload(r);
        runFor(50);
        assertEquals(r.getString(ResourceUtil.getStringId(r, "allexist")), ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadChapterFile.downloadQueue.isEmpty());

        // With the server gone, jumping to the third catalog entry (index 2) can only succeed by
        // reading the downloaded file.
        StubServer.stop();
        r.progressTracker.jumpToChapter(r.getReadingBook().getCatalogAt(2));
        waitFor("chapter 3 from disk", 3000, () -> "100303".equals(r.getPageFactory().getCurrentChapter().getChapterid()));
        assertEquals(FileUtils.readChapterText(r, "1003", "100303"), r.getPageFactory().getCurrentChapter().getChaptercontent());
        assertTrue(r.getPageFactory().getCurrentChapter().getChaptercontent().length() > 100);
    }

    @Test
    public void mobileDataDialogHoldsTheDownloadUntilContinue() throws Exception {
        ReadActivity r = openBook("1003", "100301");
        // The chapter files are deleted so that the download has chapters to fetch. The open
        // reader keeps the first chapter it already loaded.
        for (String c : new String[]{"100301", "100302", "100303"})
            new File(new File(FileUtils.getBookDir(r), "1003"), c + ".txt").delete();
        r.readMenu.toggleMenu();
        click(r, "rea_menu_tab_preread");
        click(r, "ll_chapter_10");
        // The host is made to hang before the tap, so the first chapter request is still open when
        // the network turns to mobile data.
        List<Socket> held = new ArrayList<>();
        ServerSocket slow = stall(held);
        tapDownload(r);
        runFor(50);
        // Switching to an LTE connection while the download runs brings up the mobile-data dialog.
        network(r, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof DownLoadBookDialog && ask.isShowing());

        // Closing the held sockets ends the hung request, and a fresh server answers again. 800 ms
        // later the next chapter is still missing and the book is still queued, so the open dialog
        // is what holds the download back.
        slow.close();
        for (Socket s : held) s.close();
        freshServer();
        runFor(800);
        assertFalse("held before the next chapter", FileUtils.hasChapter(r, "1003", "100302"));
        assertEquals(1, DownloadChapterFile.downloadQueue.size());

        // Continue lets the remaining chapters come down, and the panel's download button returns
        // once the queue is empty.
        dialogView(ask, "tv_download_continue").performClick();
        assertFalse(ask.isShowing());
        waitFor("rest downloaded", 5000, () -> DownloadChapterFile.downloadQueue.isEmpty());
        assertTrue(FileUtils.hasChapter(r, "1003", "100302") && FileUtils.hasChapter(r, "1003", "100303"));
        runFor(100);
        assertEquals(View.VISIBLE, view(r, "tvDownload").getVisibility());
    }

    @Test
    public void queueMovesOnAfterCancelledFailedAndFinishedBooks() throws Exception {
        ReadActivity r = openBook("1003", "100301");
        for (String c : new String[]{"100301", "100302", "100303"})
            new File(new File(FileUtils.getBookDir(r), "1003"), c + ".txt").delete();
        // Cleared so that the failure dialog checked later can only be one shown during this test.
        ShadowDialog.reset();
        r.readMenu.toggleMenu();
        click(r, "rea_menu_tab_preread");
        click(r, "ll_chapter_10");
        tapDownload(r);
        // Cancel puts the panel back at once, even though the entry stays queued while its current
        // chapter finishes.
        assertEquals(1, DownloadChapterFile.downloadQueue.size());
        view(r, "cancle").performClick();
        assertEquals("the panel is back at once", View.VISIBLE, view(r, "tvDownload").getVisibility());
        assertTrue(view(r, "ll_chapter_10").isEnabled());
        // A second DownloadChapterFile works on the same static queue. While the cancelled book is
        // still its head, enqueue returns false and the new book waits behind it.
        DownloadChapterFile dl = new DownloadChapterFile(r);
        // queue() gives 9999 an empty catalog, and its zip fails later. 1002 is a whole-book entry
        // and 1001 a chapter-by-chapter one.
        assertFalse("later books wait for the head", dl.enqueue(queue("9999", true)));
        dl.enqueue(queue("1002", true));
        dl.enqueue(queue("1001", false));
        // Entries run in order, so the wait ends only when the last one, 1001, has its third
        // chapter on disk.
        waitFor("queue done", 8000, () -> DownloadChapterFile.downloadQueue.isEmpty()
                && FileUtils.hasChapter(r, "1001", "100103"));

        // Fewer than three of the cancelled book's chapters on disk shows that it stopped after
        // the chapter it was fetching.
        int kept = 0;
        for (String c : new String[]{"100301", "100302", "100303"})
            if (FileUtils.hasChapter(r, "1003", c)) kept++;
        assertTrue("the cancelled book stops after the chapter in hand", kept < 3);
        // The failure dialog for 9999 is still showing after the entries behind it have run.
        runFor(100);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue("the unknown book's zip fails", failed instanceof DownloadFailDialog && failed.isShowing());
        for (String c : new String[]{"100201", "100202", "100203"})
            assertTrue("whole book unzipped where the reader reads", FileUtils.readChapterText(r, "1002", c).length() > 50);
        assertFalse("the zip is removed", new File(new File(FileUtils.getBookDir(r)), "1002.zip").exists());
        assertEquals(3, FileUtils.loadDownloadRecord(r, "1002", "100201").getDownloadChapterCount());
        assertTrue(FileUtils.readChapterText(r, "1001", "100102").length() > 50);
    }

    @Test
    public void aBookAskedForAgainWhileItDownloadsIsNotStartedTwice() throws Exception {
        // The downloader needs no activity here; it runs on the application context.
        DownloadChapterFile dl = new DownloadChapterFile(app());
        assertTrue(dl.enqueue(queue("1001", false)));
        // Asking again for a book already in the queue returns false and adds nothing.
        assertFalse("already downloading", dl.enqueue(queue("1001", false)));
        waitFor("book done", 5000, () -> DownloadChapterFile.downloadQueue.isEmpty() && FileUtils.hasChapter(app(), "1001", "100103"));
        // After a short extra run, exactly one broadcast for book 1001 carries the iscancle flag,
        // so the book was run once.
        runFor(300);
        assertEquals("one end of the book", 1, shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "1001".equals(i.getStringExtra("bookId")) && i.getBooleanExtra("iscancle", false)).count());
    }

    @Test
    public void aFailedWholeBookIsReportedAndOneSentWithoutLengthIsUnpackedAtItsEnd() throws Exception {
        ReadActivity r = openBook("1003", "100301");
        r.readMenu.toggleMenu();
        click(r, "rea_menu_tab_preread");
        // The server's state directory is kept so that the server can restart on the same data.
        // With the server stopped, a whole-book download fails: the failure dialog shows and the
        // entry leaves the queue.
        File state = StubServer.running().stateDir();
        StubServer.stop();
        ShadowDialog.reset();
        tapDownload(r);
        waitFor("a lost connection reported", 5000, () -> ShadowDialog.getLatestDialog() instanceof DownloadFailDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(DownloadChapterFile.downloadQueue.isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        StubServer.start(state);
        // The relay stands between the app and the zip host. It fetches the zip at the requested
        // path and answers with length 0, which HttpServer sends chunked with no Content-Length.
        // It writes the zip in two halves 300 ms apart, so the app sees the whole file only when
        // the stream ends.
        HttpServer relay = HttpServer.create(new InetSocketAddress(System.getProperty("stub.server.host", "127.0.0.1"), 0), 0);
        relay.createContext("/", ex -> {
            byte[] zip = new byte[64 * 1024];
            int n = 0;
            try (InputStream in = new URL("https://static.reader.example" + ex.getRequestURI().getRawPath()).openStream()) {
                // Reads until the upstream stream ends or the 64 KiB buffer is full; n counts the
                // bytes held.
                for (int k; (k = in.read(zip, n, zip.length - n)) > 0; ) n += k;
            }
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(zip, 0, n / 2);
            out.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            out.write(zip, n / 2, n - n / 2);
            ex.close();
        });
        relay.start();
        // Pointing the Zipurl preference at the relay's port sends the next zip download through
        // it.
        PreferenceManager.getDefaultSharedPreferences(r).edit()
                .putString("Zipurl", "http://static.reader.example:" + relay.getAddress().getPort() + "/files/article/zip/").commit();
        tapDownload(r);
        waitFor("book done", 5000, () -> DownloadChapterFile.downloadQueue.isEmpty());
        relay.stop(0);
        // A last chapter with text shows that the whole stream was unpacked, not only the first
        // half.
        assertTrue("the last chapter comes from the zip", FileUtils.readChapterText(r, "1003", "100303").length() > 50);
        // Each entry in /proc/self/fd links to a file this process holds open, and none may point
        // at 1003.zip. An fd that closes between listing and reading throws, and it is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse("the zip is closed", Files.readSymbolicLink(fd.toPath()).toString().contains("1003.zip"));
            } catch (IOException gone) {
            }
        }
    }

    @Test
    public void nextChapterIsPrefetchedAndLoadsOfflineAnUncachedOneReportsFailure() throws Exception {
        // Opening chapter 1 has already fetched chapter 2 to disk, but not chapter 3.
        ReadActivity r = openBook("1002", "100201");
        assertTrue("prefetched before the reader shows", FileUtils.hasChapter(r, "1002", "100202"));
        assertFalse(FileUtils.hasChapter(r, "1002", "100203"));
        // With the server down, chapter 2 loads from disk. Turning past its last page then asks
        // for chapter 3, which is not cached.
        StubServer.stop();
        turnUntil(r, "100202");
        assertEquals(FileUtils.readChapterText(r, "1002", "100202"), r.getPageFactory().getCurrentChapter().getChaptercontent());
        ShadowToast.reset();
        // Turns one page at a time, up to 60 turns, until any toast appears. The toast must be the
        // load failure, and the reader stays on chapter 2.
        for (int i = 0; i < 60 && ShadowToast.getTextOfLatestToast() == null; i++) {
            r.readingBoard.nextPage();
            runFor(40);
        }
        assertEquals(r.getString(ResourceUtil.getStringId(r, "chapter_load_fail")), ShadowToast.getTextOfLatestToast());
        assertEquals("100202", r.getPageFactory().getCurrentChapter().getChapterid());
    }

    @Test
    public void readingTheSecondToLastChapterPrefetchesTheLastOne() throws Exception {
        // Reaching chapter 2 fetches chapter 3 in the background. Once that file is on disk the
        // server is stopped, so reaching chapter 3 must read the file.
        ReadActivity r = openBook("1003", "100301");
        turnUntil(r, "100302");
        waitFor("the last chapter on disk", 3000, () -> FileUtils.hasChapter(r, "1003", "100303"));
        StubServer.stop();
        turnUntil(r, "100303");
        assertEquals(FileUtils.readChapterText(r, "1003", "100303"), r.getPageFactory().getCurrentChapter().getChaptercontent());
    }

    @Test
    public void chapterReportsSendTheirCodesAndToastTheServerMessage() throws Exception {
        ReadActivity r = openBook("1003", "100302");
        // The four report kinds in the error dialog. Each is sent for the current book and
        // chapter, and the dialog closes.
        String[] kinds = {"tvTypesetting", "tvRepeat", "tvMissing", "tvGarbled"};
        for (String kind : kinds) {
            r.readMenu.toggleMenu();
            click(r, "readmenu_more");
            click(r, "readmenu_error");
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d instanceof ChapterErrorTypeDialog && d.isShowing());
            dialogView(d, kind).performClick();
            assertFalse(d.isShowing());
            waitFor("toast", 3000, () -> ShadowToast.getTextOfLatestToast() != null);
            // The toast shows the server's reply, which begins with the same fixed prefix for
            // every report.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已收到《"));
            ShadowToast.reset();
        }
        r.readMenu.toggleMenu();
        click(r, "readmenu_more");
        click(r, "readmenu_update");
        waitFor("toast", 3000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已收到《"));

        // reports.txt holds one tab-separated line per report, with book id, chapter id and code
        // in fields 1, 2 and 3. The four kinds send codes 3 to 6 in order, and the update request
        // sends 2.
        List<String> codes = new ArrayList<>();
        for (String line : Files.readAllLines(new File(StubServer.running().stateDir(), "reports.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            assertEquals("1003", f[1]);
            assertEquals("100302", f[2]);
            codes.add(f[3]);
        }
        assertEquals(Arrays.asList("3", "4", "5", "6", "2"), codes);

        // With the server stopped, the update request ends in the app's own network-error toast.
        // The longer wait leaves time for the connection to fail.
        StubServer.stop();
        ShadowToast.reset();
        r.readMenu.toggleMenu();
        click(r, "readmenu_more");
        click(r, "readmenu_update");
        waitFor("error toast", 8000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请检查您的网络连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreMenuOpensEachScreenWithItsExtras() throws Exception {
        ReadActivity r = openBook("1003", "100301");
        // Both the book-detail screen and the original-page view receive this address for the open
        // book.
        String source = "http://apptest1.reader.example/info.php?aid=1003";
        r.readMenu.toggleMenu();
        click(r, "readmenu_more");
        assertEquals(View.VISIBLE, view(r, "readmenu_more_layout").getVisibility());
        click(r, "tv_book_detail");
        Intent detail = nextStarted(BookDetailsActivity.class);
        assertEquals(source, detail.getStringExtra("url"));
        assertEquals(r.getBook().getBookname(), detail.getStringExtra("aname"));

        click(r, "tv_other_source");
        Intent other = nextStarted(OtherSourceActivity.class);
        assertEquals("1003", other.getStringExtra("bookid"));
        // The other-source screen, started from that intent, fills its list from the server.
        OtherSourceActivity sources = open(OtherSourceActivity.class, other);
        waitFor("source list", 3000, () -> ((ListView) view(sources, "lv")).getAdapter() != null
                && ((ListView) view(sources, "lv")).getAdapter().getCount() > 0);

        click(r, "rl_original_page");
        // The original page opens through ACTION_VIEW with the book's address as its data.
        Intent page = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(source, page.getDataString());

        click(r, "tv_more_setting");
        assertNotNull(open(SettingActivity.class, nextStarted(SettingActivity.class)));

        // The statement dialog's first button opens MianZeActivity and closes the dialog. After
        // the menu item is tapped again, the second button on the same dialog object opens the
        // book's address.
        click(r, "tv_book_statement");
        Dialog statement = ShadowDialog.getLatestDialog();
        assertTrue(statement instanceof TranscodingstatementDialog && statement.isShowing());
        dialogView(statement, "tv_statement").performClick();
        assertFalse(statement.isShowing());
        assertNotNull(open(MianZeActivity.class, nextStarted(MianZeActivity.class)));
        click(r, "tv_book_statement");
        dialogView(statement, "tv_view_page").performClick();
        assertEquals(source, shadowOf(r).getNextStartedActivity().getDataString());
    }

    @Test
    public void leavingAddsABookNotOnTheShelfWhenAskedAndClosesAShelvedOneAtOnce() throws Exception {
        // The welcome screen signs in a guest. Three recommended books in the local store show
        // that sign-in is done.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        EBookHelper db = new EBookHelper(app());
        waitFor("guest sign-in", 5000, () -> db.getRecommendList().size() == 3);

        ReadActivity r = openBook("1003", "100301");
        // For a book not on the shelf, back asks whether to add it, and the reader keeps running
        // while the dialog is up.
        r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof AddBookCaseDialog && ask.isShowing());
        assertFalse(r.isFinishing());
        // Confirming adds the book to the guest's shelf on the server, closes the reader and sends
        // a bookcase-update broadcast.
        dialogView(ask, "tv_add_bookcase_confirm").performClick();
        waitFor("added and closed", 3000, () -> r.isFinishing() && !ask.isShowing());
        assertTrue(guestShelf().contains("1003"));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> i.getBooleanExtra("isUpdateBookcase", false)));

        // The menu's back button asks the same question. Cancel closes the reader and leaves the
        // shelf as it was.
        ReadActivity second = openBook("1002", "100201");
        ShadowDialog.reset();
        second.readMenu.toggleMenu();
        click(second, "readmenu_back");
        dialogView(ShadowDialog.getLatestDialog(), "tv_add_bookcase_cancel").performClick();
        assertTrue(second.isFinishing());
        runFor(300);
        assertFalse(guestShelf().contains("1002"));

        // Once the book is saved to the local bookcase, back closes the reader with no dialog. The
        // reset above makes a null latest dialog mean that none was shown.
        db.saveBookcase(second.getBook());
        ReadActivity shelved = openBook("1002", "100201");
        ShadowDialog.reset();
        shelved.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shelved.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Opens a reader the way a book page does. The page gets a read message with the book and
     * chapter ids, and the reader it starts is opened. The call returns once a chapter is set and
     * loading has finished. next is a one-slot array so that the lambda can hand back the intent
     * it found.
     */
    private static ReadActivity openBook(String bid, String cid) throws Exception {
        Intent i = new Intent().putExtra("aname", "book").putExtra("url", "http://app.ebook.example/info.php?aid=" + bid);
        BookDetailsActivity page = open(BookDetailsActivity.class, i);
        page.request("{\"act\":\"read\",\"aid\":\"" + bid + "\",\"cid\":\"" + cid + "\",\"checkcase\":\"1\",\"cname\":\"c\"}", null);
        Intent[] next = new Intent[1];
        waitFor("reader started", 8000, () -> (next[0] = nextStarted(ReadActivity.class)) != null);
        ReadActivity r = open(ReadActivity.class, next[0]);
        waitFor("chapter shown", 8000, () -> r.getPageFactory().getCurrentChapter() != null && !r.getPageFactory().isLoading());
        return r;
    }

    /** A tap as a user makes it: the app's fake clock moves on past the double-tap guard first. */
    private static void click(ReadActivity r, String id) throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view(r, id).performClick();
        runFor(50);
    }

    /** The download button keeps a double-tap guard on the clock: the user's next tap comes a second later. */
    private static void tapDownload(ReadActivity r) throws Exception {
        runFor(900);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view(r, "tvDownload").performClick();
    }

    /**
     * Resolves the name to an id with the dialog's context and searches the dialog's window, not
     * the activity's.
     */
    private static View dialogView(Dialog d, String id) {
        return d.findViewById(ResourceUtil.getIdResId(d.getContext(), id));
    }

    /**
     * A connected wifi network, with subtype 0.
     */
    private static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    /** Switches the active network and sends the system's change broadcast. */
    private static void network(Context c, NetworkInfo info) throws Exception {
        // A null info leaves no network active, which the download tap treats as offline.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        c.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(50);
    }

    /** A slow network: the book host takes connections and never answers until the sockets close. */
    private static ServerSocket stall(List<Socket> held) throws IOException {
        StubServer.stop();
        ServerSocket s = new ServerSocket();
        // Address reuse lets this socket take port 443 just after the stopped server released it.
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(System.getProperty("stub.server.host", "127.0.0.1"), 443));
        // Accepts forever without reading or writing, so each request hangs. Closing s makes
        // accept throw, which ends the thread, and the thread is a daemon so it cannot keep the
        // JVM alive.
        Thread t = new Thread(() -> {
            try {
                while (true) held.add(s.accept());
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        return s;
    }

    /**
     * Builds an entry for chapter ids bookId + "0" + 1..3; for example, 1002 gives 100201, 100202
     * and 100203. 9999 gets an empty list and a page count of 0. Page count and page number are
     * both the list size.
     */
    private static ChapterDownloadQue queue(String bookId, boolean whole) {
        List<BookCatalog> list = new ArrayList<>();
        for (int n = 1; n <= 3 && !bookId.equals("9999"); n++) {
            BookCatalog c = new BookCatalog();
            c.setId(bookId + "0" + n);
            list.add(c);
        }
        ChapterDownloadQue q = new ChapterDownloadQue();
        q.setBookId(bookId);
        q.setBookCatalogs(list);
        q.setPageCount(list.size());
        q.setPageNum(list.size());
        q.setDownloadWhole(whole);
        return q;
    }

    private static List<String> guestShelf() throws IOException {
        // The first tab-separated line whose fifth field is "1" is taken as the guest account. Its
        // sixth field, when present, is the comma-separated shelf, and with no such line the shelf
        // is empty.
        for (String line : Files.readAllLines(new File(StubServer.running().stateDir(), "accounts.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length > 4 && "1".equals(f[4]))
                return Arrays.asList(f.length > 5 ? f[5].split(",") : new String[0]);
        }
        return new ArrayList<>();
    }

    private static void turnUntil(ReadActivity r, String chapterId) throws Exception {
        // At most 60 page turns, each followed by 40 ms of work so that a chapter change can load.
        // The assert fails if the chapter was not reached.
        for (int i = 0; i < 60 && !chapterId.equals(r.getPageFactory().getCurrentChapter().getChapterid()); i++) {
            r.readingBoard.nextPage();
            runFor(40);
        }
        assertEquals(chapterId, r.getPageFactory().getCurrentChapter().getChapterid());
    }
}
