/*
 * Loads the user's bookcase and deletes books from it through Volley. loadBookCase sends a GET
 * with the token, and parseBookCase turns the JSON reply into BookDesc items while setting
 * resultCode, which the listener receives alongside the list. deleteBook posts the book id with a
 * sign, reports the parsed outcome and, on success, removes the book's local directory. The stored
 * session cookie goes into the headers of both requests. resultCode and books are shared between a
 * load call and its callbacks, so each load resets them first.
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
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.Strings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpBookCase extends HttpBase {

    private Activity activity;
    private EbookApplication app;
    private HttpListener.bookCaseListener bookCaseCallback;
    private StringRequest request;
    /**
     * "0" after a successful parse, "1" or "2" for other err values, and null before a parse or
     * after a failed one.
     */
    private String resultCode;
    /**
     * Filled by parseBookCase and returned to the listener; null when no parse has succeeded.
     */
    private ArrayList<BookDesc> books;

    private HttpListener.delBookListener delBookCallback;
    private String bookId;

    public HttpBookCase(Context context) {
        this.activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    /**
     * 获取书架数据
     */
    public void loadBookCase(HttpListener.bookCaseListener listener, String token) {
        // The logged URL masks the token as "***"; only the real request below carries it.
        LogUtil.logInfo("获取书架数据" + "https://app.ebook.example/app/bookcase.php?token=" + "***" + getPackageVersionParams(activity));
        try {
            this.bookCaseCallback = listener;
            // Cleared so an error callback reports null rather than a code left over from an
            // earlier load.
            resultCode = null;
            books = null;
            request = new StringRequest(Request.Method.GET, "https://app.ebook.example/app/bookcase.php?token=" + token + getPackageVersionParams(activity), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    cancelBookCaseRequest();
                    ArrayList<BookDesc> bookList = parseBookCase(response);
                    // resultCode was set by the parseBookCase call just above, so it matches
                    // bookList.
                    bookCaseCallback.onResult(resultCode, bookList);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    cancelBookCaseRequest();
                    // After the reset at the start of the load, resultCode is normally still null
                    // here, so the listener gets null for both arguments.
                    bookCaseCallback.onResult(resultCode, null);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> map;
                    String session = SharedPreferencesUtils.getSession(activity);
                    if (session != null && session.length() > 0) {
                        map = new HashMap<String, String>();
                        map.put("cookie", session);
                    } else {
                        map = super.getHeaders();
                    }
                    return map;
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
            // 10000 ms timeout; with backoff multiplier 1f a retry waits 20000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
            // "getBook" is the tag cancelBookCaseRequest cancels after either callback.
            app.addToRequestQueue(request, "getBook");
        } catch (Exception e) {
            cancelBookCaseRequest();
        }
    }

    /**
     * 取消请求
     */
    private void cancelBookCaseRequest() {
        app.cancelRequests("getBook");
    }

    /**
     * 解析书架返回数据
     */
    private ArrayList<BookDesc> parseBookCase(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // getString turns a numeric err into text, so 0 and "0" both match "0" below.
            String err = jsonObject.getString("err");
            // The value is unused, but a reply without errmsg throws here and is handled as a
            // parse failure.
            jsonObject.getString("errmsg");

            // Created before err is checked, so an err other than "0" returns an empty list, not
            // null.
            books = new ArrayList<BookDesc>();
            if ("0".equals(err)) {
                //返回成功
                resultCode = "0";

                // total only decides whether to read books; the number of items comes from the
                // array length.
                int total = Integer.valueOf(jsonObject.getString("total")).intValue();
                if (total > 0) {
                    // getString on an array returns its JSON text, which is then parsed again into
                    // a JSONArray.
                    String booksArrayString = jsonObject.getString("books");
                    JSONArray jsonArray = new JSONArray(booksArrayString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject temp_book = jsonArray.getJSONObject(i);
                        BookDesc bookItem = new BookDesc();
                        bookItem.setBookid(temp_book.getString("bookid"));
                        bookItem.setBookname(temp_book.getString("bookname"));
                        bookItem.setCoverpicurl(temp_book.getString("coverpicurl"));
                        bookItem.setAuthor(temp_book.getString("author"));
                        bookItem.setChapterCount(temp_book.getString("chaptercount"));
                        bookItem.setFirstchapterid(temp_book.getString("firstchapterid"));
                        bookItem.setFirstchaptername(temp_book.getString("firstchaptername"));
                        bookItem.setFullflag(temp_book.getString("fullflag"));

                        String lastupdate = temp_book.getString("lastupdate");
                        // A non-numeric lastupdate sets top time 0 instead of letting parseLong
                        // throw.
                        if (Strings.isNumeric(lastupdate)){
                            bookItem.setToptime(Long.parseLong(lastupdate));
                        } else {
                            bookItem.setToptime(0);
                        }
                        // i runs 0, 1, 2 in order, so inserting at i appends to the list.
                        books.add(i, bookItem);
                    }
                }
            } else if ("1".equals(err)) {
                resultCode = "1";
            } else {
                // Any err other than "0" or "1", for example "5", maps to "2".
                resultCode = "2";
            }
        } catch (Exception e) {
            // Any missing key or bad JSON clears both fields, so the listener receives null for
            // code and list.
            resultCode = null;
            books = null;
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "书架内容解析：" + e.getMessage());
        }
        return books;
    }

    /**
     * 删除书籍
     */
    public void deleteBook(HttpListener.delBookListener listener, final String bookId, String token) {
        try {

            delBookCallback = listener;
            this.bookId = bookId;

            // Unlike the load request, this URL carries no package and version parameters.
            request = new StringRequest(Request.Method.POST, "https://app.ebook.example/app/book_api.php?act=bookcase_del&token=" + token, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    boolean deleted = parseDeleteResult(response);
                    delBookCallback.onResult(deleted);
                    // The listener is told first; the local directory is removed only when the
                    // server reported success.
                    if (deleted) {
                        FileUtils.deleteBookDir(activity, bookId);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors go to onError with a fixed message instead of onResult.
                    delBookCallback.onError("请检查您的网络连接");
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("aid", bookId);
                    // The sign is computed while the map holds only aid and is then added to it.
                    String sign = Sort.getSign(params);
                    params.put("sign", sign);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> map;
                    String session = SharedPreferencesUtils.getSession(activity);
                    if (session != null && session.length() > 0) {
                        map = new HashMap<String, String>();
                        map.put("cookie", session);
                    } else {
                        map = super.getHeaders();
                    }
                    return map;
                }

            };

            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));

            // Queued under "delete"; neither callback of this request cancels by tag.
            app.addToRequestQueue(request, "delete");
        } catch (Exception e) {
            // A failure while building the request only sends a statistic event; no listener
            // method is called.
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "删除书籍：" + e.getMessage());
        }
    }

    /**
     * Returns true only when err reads "0" and errmsg is present; any other reply, including
     * unparsable text, gives false.
     */
    private boolean parseDeleteResult(String jsonStr){
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String err = jsonObject.getString("err");
            jsonObject.getString("errmsg");

            if ("0".equals(err)) {
                return true;
            }
        } catch (Exception e) {
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "删除书籍解析：" + e.getMessage());
        }
        return false;
    }
}
