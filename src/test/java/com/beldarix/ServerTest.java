package com.beldarix;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.UpdateApkInfo;
import com.beldarix.http.HttpBookCatalog;
import com.beldarix.http.HttpChapter;
import com.beldarix.http.HttpUpdateApkVersion;
import com.beldarix.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stub.server.StubServer;

import static com.beldarix.TestSupport.*;
import static org.junit.Assert.*;

/** The stand-in server's file formats and update check, read through the app's own Http* classes and FileUtils readers. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /** Book 1003's lastupdate on the shelf, which is also its catalogue's info.UpdateTime (stubs/server/data/books/1003.txt). */
    private static final long UPDATED_1003 = 1764979200L;

    private StubServer server;
    private Activity activity;

    @Before
    public void start() throws Exception {
        app();
        server = freshServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** bookfile.tar decodes (FileUtils.readBookFile) into the chapter list; the copy on disk serves while the update time matches. */
    @Test
    public void catalogueIsReadIntoTheChapterListAndCachedUnderItsUpdateTime() throws Exception {
        List<BookCatalog> list = catalog("1003", UPDATED_1003);
        assertNotNull("catalogue read", list);
        List<String> titles = new ArrayList<>();
        for (BookCatalog c : list) {
            titles.add(c.getId() + " " + c.getTitle());
            assertEquals(0, c.getType());
            assertEquals(UPDATED_1003, c.getUpdateTime());
            assertEquals("http://apptest1.reader.example/info.php?aid=1003", URLDecoder.decode(c.getSource(), "utf-8"));
        }
        // the section marker "Part One" (Type 1) is dropped by the app
        assertEquals("[100301 Chapter 1: The First Lantern, 100302 Chapter 2: The Road in the Hills, "
                + "100303 Chapter 3: Where the Lights Go]", titles.toString());

        StubServer.stop();
        assertEquals("same update time: read from the file on disk", 3, catalog("1003", UPDATED_1003).size());
        assertNull("another update time goes to the server (down here)", catalog("1003", UPDATED_1003 + 1));
    }

    /** A chapter .txt (GB2312, CRLF paragraphs) reaches the reader as the book's text, is cached, and a missing one gives null. */
    @Test
    public void chapterTextReachesTheReaderAndIsCached() throws Exception {
        String expected = chapterOfDataFile("1001.txt", "## 第二章");
        assertEquals(expected, chapter(activity, "1001", "100102").getChaptercontent());
        assertTrue(FileUtils.hasChapter(activity, "1001", "100102"));

        StubServer.stop();
        assertEquals("read back from the cache", expected, chapter(activity, "1001", "100102").getChaptercontent());
        server = freshServer();
        assertNull("no such chapter", chapter(activity, "1001", "100199"));
    }

    /**
     * The update check reaches checkver.php and gets its reply; the app decodes the reply with the charset name its
     * code holds (a hidden, blank string), so nothing reaches parseUpdateInfo and no update is offered.
     */
    @Test
    public void updateCheckIsAnsweredAndOffersNothing() throws Exception {
        List<Request<?>> finished = new CopyOnWriteArrayList<>();
        EbookApplication.getInstance().getRequestQueue().addRequestFinishedListener(
                (RequestQueue.RequestFinishedListener<Object>) finished::add);
        AtomicReference<Object> result = new AtomicReference<>();
        new HttpUpdateApkVersion(activity).checkUpdate(info -> result.set(info == null ? "null" : info));
        waitFor("update check finished", 8000, () -> !finished.isEmpty());
        Request<?> r = finished.get(0);
        assertTrue(r.getUrl(), r.getUrl().startsWith(
                "http://app.ebook.example/app/checkver.php?platform=android&package=com_dmand_bookapp&version="));
        assertTrue("a 200 reply was delivered (Volley marks no error delivered)", r.hasHadResponseDelivered());
        assertEquals("null", result.get());
    }

    private List<BookCatalog> catalog(String bookId, long updateTime) throws Exception {
        AtomicReference<Object> got = new AtomicReference<>();
        new HttpBookCatalog(activity).loadCatalog(list -> got.set(list == null ? "null" : list), bookId, updateTime);
        waitFor("catalogue", 12000, () -> got.get() != null);
        return got.get() instanceof List ? castList(got.get()) : null;
    }

    private static BookChapter chapter(Activity activity, String bookId, String chapterId) throws Exception {
        AtomicReference<Object> got = new AtomicReference<>();
        new HttpChapter(activity).loadChapter(c -> got.set(c == null ? "null" : c), bookId, chapterId, "0");
        waitFor("chapter " + chapterId, 12000, () -> got.get() != null);
        return got.get() instanceof BookChapter ? (BookChapter) got.get() : null;
    }

    /** The paragraphs under a chapter heading of a data book, joined by CRLF. */
    private String chapterOfDataFile(String file, String heading) throws Exception {
        List<String> lines = Files.readAllLines(new File(server.dataDir(), "books/" + file).toPath(), StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        boolean in = false;
        for (String line : lines) {
            if (line.startsWith("## ")) in = line.startsWith(heading);
            else if (in && !line.trim().isEmpty()) text.append(text.length() > 0 ? "\r\n" : "").append(line);
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<BookCatalog> castList(Object o) {
        return (List<BookCatalog>) o;
    }
}
