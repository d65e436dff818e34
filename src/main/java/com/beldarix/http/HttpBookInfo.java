/*
 * Fetches one book's details. loadBookInfo posts the book id with a sign, and parseBookInfo turns
 * a successful reply into a BookDesc holding id, name, cover URL, author, chapter count and size.
 * The listener's onResult gets that object, or null when the server reports a non-zero err or the
 * request fails. Requests tagged "bookinfo" are cancelled before either callback runs.
 */
package com.beldarix.http;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookDesc;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取书籍详细信息
 *
 */
public class HttpBookInfo extends HttpBase {

    private Activity activity;
    private EbookApplication app;
    private HttpListener.bookInfoListener listener;
    private String bookId;
    private StringRequest request;

    public HttpBookInfo(Context context) {
        this.activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    /**
     * 书籍详细信息
     */
    public void loadBookInfo(HttpListener.bookInfoListener listener, String bookId) {
        try {
            this.listener = listener;
            this.bookId = bookId;

            // The URL carries package and version parameters but no token, and no session header
            // is added.
            request = new StringRequest(Request.Method.POST, "http://app.ebook.example/app/book_api.php?act=book" + getPackageVersionParams(activity), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    cancelBookInfoRequest();
                    // parseBookInfo returns null for a non-zero err, so onResult can receive null
                    // on this path too.
                    HttpBookInfo.this.listener.onResult(parseBookInfo(response));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    cancelBookInfoRequest();
                    // Network errors also give null, so the listener cannot tell them apart from a
                    // server-side failure.
                    HttpBookInfo.this.listener.onResult(null);
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("aid", HttpBookInfo.this.bookId);
                    // The sign is computed over aid alone, then added to the map.
                    String sign = Sort.getSign(params);
                    params.put("sign", sign);
                    return params;
                }

                @Override
                protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                    String result = null;

                    try {
                        result = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return com.android.volley.Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                }

            };

            // 5000 ms timeout; with backoff multiplier 1f a retry waits 10000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));

            app.addToRequestQueue(request, "bookinfo");
        } catch (Exception e) {
            // A failure while building the request cancels tagged requests; the listener is not
            // called.
            cancelBookInfoRequest();
        }
    }

    /**
     * 取消请求
     */
    private void cancelBookInfoRequest() {
        app.cancelRequests("bookinfo");
    }

    /**
     * 解析获取书籍详细信息返回值
     */
    private BookDesc parseBookInfo(String jsonStr) {
        BookDesc bookDesc = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String err = jsonObject.getString("err");
            // The value is unused, but a reply without errmsg throws and is treated as a parse
            // failure.
            jsonObject.getString("errmsg");

            // getString turns a numeric err into text, so {"err":0} and {"err":"0"} both build a
            // BookDesc.
            if ("0".equals(err)) {
                bookDesc = new BookDesc();
                bookDesc.setBookid(jsonObject.getString("bookid"));
                bookDesc.setBookname(jsonObject.getString("bookname"));
                bookDesc.setCoverpicurl(jsonObject.getString("coverpicurl"));
                bookDesc.setAuthor(jsonObject.getString("author"));
                bookDesc.setChapterCount(jsonObject.getString("chaptercount"));
                bookDesc.setSize(jsonObject.getString("size"));
            } else {
                bookDesc = null;
            }
        } catch (Exception e) {
            // Bad JSON or a missing key sends a statistic event with the exception message.
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "获取书籍详细信息解析：" + e.getMessage());
        }
        return bookDesc;
    }
}
