/*
 * Loads the recommended-book list and converts it into BookDesc objects. loadRecommend queues a
 * POST under the recommend tag whose parseNetworkResponse decodes the body as UTF-8. The success
 * callback feeds that text to parseBooks before calling the listener. Network errors and setup
 * exceptions report a fixed network-error message.
 */
package com.beldarix.http;

import android.app.Activity;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookDesc;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRecommend extends HttpBase {

    private Activity activity;
    private EbookApplication app;
    /**
     * Holds the list from the latest parseBooks call, which replaces it each time; the caller
     * receives this same list object.
     */
    private ArrayList<BookDesc> books;
    private StringRequest request;
    private HttpListener.recommendListener listener;

    public HttpRecommend(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();
        books = new ArrayList<>();
    }

    public void loadRecommend(HttpListener.recommendListener listener) {
        try {
            this.listener = listener;
            String url = "http://app.novel.example/app/book_api.php?act=recommend" + super.getPackageVersionParams(activity);
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    cancelRequest();
                    HttpRecommend.this.listener.onResult(parseBooks(response));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    cancelRequest();
                    HttpRecommend.this.listener.onError("请检查您的网络连接");
                }
            }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    String parsed;
                    try {
                        parsed = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        parsed = null;
                    }
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));// 设置超时时间 ，重发次数
            app.addToRequestQueue(request, "recommend");
        } catch (Exception e) {
            cancelRequest();
            listener.onError("请检查您的网络连接");
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "获取推荐：" + e.getMessage());
        }
    }

    private void cancelRequest() {
        app.cancelRequests("recommend");
    }

    /**
     * Returns an empty list when err is not "0". On any exception it returns whatever was added
     * before the failure: if the third book lacks toptime or has a non-numeric one, the first two
     * are returned and an event is recorded. err, errmsg and books must all be present for
     * anything to be parsed.
     */
    private ArrayList<BookDesc> parseBooks(String response) {
        books = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            String err = jsonObject.getString("err");
            jsonObject.getString("errmsg");
            if (err.equals("0")) {
                // books is read as a string and parsed again, so the field may be a JSON array or
                // a string holding one.
                String booksString = jsonObject.getString("books");
                JSONArray jsonArray = new JSONArray(booksString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject book = jsonArray.getJSONObject(i);
                    BookDesc bookDesc = new BookDesc();
                    bookDesc.setBookid(book.getString("bookid"));
                    bookDesc.setBookname(book.getString("bookname"));
                    bookDesc.setCoverpicurl(book.getString("coverpicurl"));
                    bookDesc.setAuthor(book.getString("author"));
                    bookDesc.setIntroduction(book.getString("introduction"));
                    bookDesc.setFirstchapterid(book.getString("firstchapterid"));
                    bookDesc.setFirstchaptername(book.getString("firstchaptername"));
                    bookDesc.setFullflag(book.getString("fullflag"));
                    // toptime is read as a string and then converted, so both a number and numeric
                    // text work, such as 12345 or "12345".
                    bookDesc.setToptime(Long.valueOf(book.getString("toptime")));
                    books.add(bookDesc);
                }
                return books;
            } else {
                return books;
            }
        } catch (Exception e) {
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "获取推荐信息解析：" + e.getMessage());
            return books;
        }
    }
}
