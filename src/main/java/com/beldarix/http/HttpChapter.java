/*
 * Supplies a chapter's text to a listener. It reads the text from the local chapter cache when
 * FileUtils reports the chapter present, and otherwise fetches it on a new thread and saves it
 * before delivering. Both paths wrap the text in a BookChapter and pass null when the text comes
 * back empty. The listener field is shared state: each call overwrites it, and the worker reads it
 * later.
 */
package com.beldarix.http;

import android.app.Activity;
import android.content.Context;

import com.beldarix.bean.BookChapter;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.utils.DownLoadFile;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.Strings;

public class HttpChapter extends HttpBase {

    private Activity activity;
    private HttpListener.chapterListener listener;

    public HttpChapter(Context context) {
        activity = (Activity) context;
    }

    /**
     * The cached path calls the listener synchronously on the caller's thread. The download path
     * calls it on the worker thread, so a listener that touches views must move to the UI thread
     * itself.
     */
    public void loadChapter(HttpListener.chapterListener listener, final String bookId, final String chapterId, final String updateTime) {
        this.listener = listener;
        if (FileUtils.hasChapter(activity, bookId, chapterId)) {
            final String result = FileUtils.readChapterText(activity, bookId, chapterId);
            if (!Strings.isEmpty(result)) {
                final BookChapter bookChapter = new BookChapter();
                bookChapter.setChaptercontent(result);
                this.listener.onResult(bookChapter);
            } else {
                this.listener.onResult(null);
            }
        } else {
            // Not cached yet: download the chapter in the background and cache it
            new Thread( new Runnable() {
                @Override
                public void run() {
                    DownloadChapterFile download = new DownloadChapterFile();
                    final String url = download.buildUrl(activity, bookId, chapterId,false,updateTime);
                    final String result = DownLoadFile.downloadString(url);
                    if (!Strings.isEmpty(result)) {
                        FileUtils.saveChapter(activity, bookId, chapterId, result);
                        final BookChapter bookChapter = new BookChapter();
                        bookChapter.setChaptercontent(result);
                        HttpChapter.this.listener.onResult(bookChapter);
                    } else {
                        HttpChapter.this.listener.onResult(null);
                    }
                }
            }).start();
        }
    }
}
