/*
 * Supplies a book's chapter list from a cached bookfile.tar and downloads a fresh copy when the
 * cached one is stale. On a background thread the cached text is read and its info.UpdateTime is
 * compared with the caller's updateTime. On a mismatch, or when the caller's updateTime is zero,
 * the file is downloaded again and the book's top time is updated in the database. The text is
 * then URL-decoded, its chapters.Chapterlist is parsed with Gson, and the list is handed to the
 * listener from that worker thread. The fields bookId, updateTime, responseJson and listener carry
 * state between the caller and the worker.
 */
package com.beldarix.http;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.beldarix.bean.BookCatalog;
import com.beldarix.db.EBookHelper;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StringUtil;
import com.beldarix.utils.Strings;
import com.beldarix.utils.UrlAuthConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 获取目录
 */
public class HttpBookCatalog extends HttpBase {

    private Context context;
    /**
     * Text of the cached or downloaded file; getLocalUpdateTime reads it, so it must be set before
     * that call.
     */
    private String responseJson;
    private String bookId;
    /**
     * 0 means no known time and forces a download.
     */
    private long updateTime = 0;
    private HttpListener.bookcatalogListener listener;

    public HttpBookCatalog(Context context) {
        this.context = context;
    }

    /**
     * 外部使用的加载目录的方法
     */
    public void loadCatalog(HttpListener.bookcatalogListener listener, String id, long updateTime) {
        try {
            this.listener = listener;
            this.bookId = id;
            this.updateTime = updateTime;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Example: cached UpdateTime 1700 with requested 1700 keeps the cache; a
                    // request for 1800, or for 0, downloads again.
                    responseJson = readCachedCatalog();
                    if(getLocalUpdateTime() != HttpBookCatalog.this.updateTime || HttpBookCatalog.this.updateTime == 0) {
                        responseJson = downloadCatalog(bookId);
                        // The database time is written only when the download produced text.
                        if(!StringUtil.isEmpty(responseJson)) {
                            EBookHelper eBookHelper = new EBookHelper(context);
                            eBookHelper.updateTopTime(HttpBookCatalog.this.updateTime, bookId);
                        }
                    }
                    ArrayList<BookCatalog> catalogArray = parseCatalog(responseJson);
                    // Runs on the worker thread, not the main thread, so a listener that touches
                    // views must move that work to the main thread itself.
                    HttpBookCatalog.this.listener.onResult(catalogArray);
                }
            }).start();
        } catch (Exception e) {
            // Only failures while starting the thread land here; exceptions inside run are not
            // caught by this block.
            listener.onResult(null);
        }
    }

    /**
     * 重新加载目录的方法
     */
    public void reloadCatalog(HttpListener.bookcatalogListener listener, String id, long updateTime) {
        try {
            this.listener = listener;
            this.bookId = id;
            this.updateTime = updateTime;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    responseJson = readCachedCatalog();
                    if(getLocalUpdateTime() != HttpBookCatalog.this.updateTime || HttpBookCatalog.this.updateTime == 0) {
                        responseJson = downloadCatalog(bookId);
                        if(!StringUtil.isEmpty(responseJson)) {
                            EBookHelper eBookHelper = new EBookHelper(context);
                            eBookHelper.updateTopTime(HttpBookCatalog.this.updateTime, bookId);
                        }
                    }
                    ArrayList<BookCatalog> catalogArray = parseCatalog(responseJson);
                    HttpBookCatalog.this.listener.onResult(catalogArray);
                }
            }).start();
        } catch (Exception e) {
            listener.onResult(null);
        }
    }

    /**
     * 构造书籍目录下载url
     */
    private String buildDownloadUrl(String bookId) {

        String downloadurl = "";

        StringBuffer buffer = new StringBuffer();
        // A non-numeric id leaves the URL empty.
        if (Strings.isNumeric(bookId)) {
            String baseUrl = SharedPreferencesUtils.getBookFileUrl(context);
            // Ids are grouped per thousand: id "12345" gives group 12 and the path base +
            // "12/12345/bookfile.tar".
            int groupDir = Integer.parseInt(bookId) / 1000;
            buffer.append(baseUrl).append(groupDir).append("/").append(bookId).append("/bookfile.tar");

            String expTime = SharedPreferencesUtils.getExpTime(context);
            downloadurl = UrlAuthConfig.buildAuthUrl(buffer.toString(), expTime);
            // The time query is appended after buildAuthUrl has run, so it is not part of what
            // that method receives.
            downloadurl += "?time=" + updateTime;
        }

        return downloadurl;
    }

    /**
     * 解析书籍目录返回的结果
     * @param jsonStr
     * @return 书籍目录列表
     */
    public ArrayList<BookCatalog> parseCatalog(String jsonStr) {
        ArrayList<BookCatalog> catalogArray = null;

        try {
            // A lone % would make URLDecoder throw; escaping it as %25 keeps it, so "50%" decodes
            // back to "50%" while "%41" still decodes to "A".
            jsonStr = jsonStr.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            // URLDecoder also turns each "+" into a space.
            jsonStr = URLDecoder.decode(jsonStr, "utf-8");
            JSONObject json = new JSONObject(jsonStr);

            String chapterlist = json.getJSONObject("chapters").getString("Chapterlist");
            Gson gson = new Gson();
            catalogArray = gson.fromJson(chapterlist, new TypeToken<ArrayList<BookCatalog>>() {
            }.getType());

            catalogArray = removeFirstSectionMarker(catalogArray);
        } catch (Exception e) {
            // Any failure, including null input, leaves catalogArray null, and null is returned.
            e.printStackTrace();
        }

        return catalogArray;
    }

    /**
     * 获取本地保存的更新时间
     */
    private long getLocalUpdateTime() {
        try {
            // Decoded without the % escaping used in parseCatalog, so a lone % makes this return
            // 0, which triggers a download.
            String jsonStr = URLDecoder.decode(responseJson, "utf-8");
            JSONObject json = new JSONObject(jsonStr);

            String updateTime = json.getJSONObject("info").getString("UpdateTime");
            return Long.parseLong(updateTime);
        } catch (Exception e) {

        }
        // 0 also results from an empty cache, since "" is not valid JSON.
        return 0;
    }

    /**
     * 移除第一个类型为1的目录项
     */
    private ArrayList<BookCatalog> removeFirstSectionMarker(ArrayList<BookCatalog> catalog) {
        // Only the first item of type 1 is removed; a list without one is returned unchanged.
        for (Iterator<BookCatalog> it = catalog.iterator(); it.hasNext();) {
            if(it.next().getType() == 1) {
                it.remove();
                break;
            }
        }
        return catalog;
    }

    /**
     * 下载书籍目录
     */
    private String downloadCatalog(String bookId) {
        String downloadurl = buildDownloadUrl(bookId);
        String filepath = FileUtils.getOrCreateDir(context, bookId).toString();
        String catalogString = null;
        HttpURLConnection conn = null;
        RandomAccessFile raf = null;
        InputStream is = null;
        try {
            File file = new File(filepath, "bookfile.tar");
            URL url = new URL(downloadurl);
            LogUtil.logDebug(url.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            // Mode "rwd" creates the file if it is missing and writes content to storage
            // synchronously.
            raf = new RandomAccessFile(file, "rwd");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Old content is truncated only after a 200 reply, so any other status leaves the
                // cached file as it was.
                raf.setLength(0);
                is = conn.getInputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    raf.write(buffer, 0, len);
                }
                raf.close();
                // Reads the new file back through the same path as the cache, so the returned text
                // matches what a later cache read gives.
                catalogString = readCachedCatalog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (raf != null) {
                    // raf was already closed after a successful write; closing it again has no
                    // effect.
                    raf.close();
                }
            } catch (IOException e) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // null when the status is not 200 or any step throws.
        return catalogString;
    }

    /**
     * 读取缓存的书籍目录
     */
    private String readCachedCatalog() {
        // A null byte array becomes "", which the callers treat as an empty cache.
        byte[] contentBytes = FileUtils.readBookFile(context, bookId);
        String contentstring = null;
        if (contentBytes == null) {
            contentstring = "";
        } else {
            try {
                contentstring = new String(contentBytes, "utf-8");
            } catch (Exception e) {

            }
        }
        return contentstring;
    }
}
