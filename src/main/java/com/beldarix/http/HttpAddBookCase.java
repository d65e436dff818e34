/*
 * Adds one book to the server-side bookcase. startAddBookCase builds a Volley POST whose URL
 * carries the token plus package and version parameters and whose body carries the book id, then
 * queues it under the "addBookCase" tag. The success and error listeners both cancel requests
 * under that tag and then report one boolean to the caller. That boolean is true only when
 * parseAddResult reads an err value of 0. When a session is stored in preferences, it is sent as
 * the cookie header.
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
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpAddBookCase extends HttpBase {

    private Activity activity;
    private EbookApplication app;
    private StringRequest request;

    private int method = Request.Method.POST;
    /**
     * Base endpoint already contains "?act=...", so every further query parameter is appended with
     * "&".
     */
    private String url = "https://app.ebook.example/app/book_api.php?act=addbookcase";
    /**
     * The same tag is passed to addToRequestQueue and cancelRequests, so changing one without the
     * other breaks cancellation.
     */
    private String tag = "addBookCase";

    public HttpAddBookCase(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    /**
     * The token is concatenated into the URL as given. aid is final so the anonymous request can
     * read it later, when Volley calls getParams.
     */
    public void startAddBookCase(HttpListener.addBookcaseListener listener, final String aid, String token) {
        request = new StringRequest(method, url + "&token=" + token + getPackageVersionParams(activity),
                getResponseListener(listener), getErrorListener(listener)) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("aid", aid);
                return params;
            }

            // With a non-empty stored session the returned map holds only the cookie header;
            // otherwise Volley's default headers are used.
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

            // Decodes the body as UTF-8 whatever charset the response declares, and builds the
            // cache entry from the response headers.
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
        scheduleRequest();
    }

    private Response.Listener<String> getResponseListener(final HttpListener.addBookcaseListener listener) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Requests under this tag are cancelled before the result is parsed and handed to
                // the listener.
                cancelAddBookCaseRequest();
                boolean addResult = parseAddResult(response);
                listener.onResult(addResult);
            }
        };
    }

    private Response.ErrorListener getErrorListener(final HttpListener.addBookcaseListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cancelAddBookCaseRequest();
                listener.onResult(false);
            }
        };
    }

    private void scheduleRequest() {
        // 5000 ms timeout with backoff multiplier 1f: Volley adds timeout times multiplier on each
        // retry, so a retry waits 10000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
        app.addToRequestQueue(request, tag);
    }

    private void cancelAddBookCaseRequest() {
        app.cancelRequests(tag);
    }

    /**
     * 解析添加书籍返回的结果
     *
     * @param jsonStr
     * @return boolean 添加成功[true]or失败[false]
     */
    public boolean parseAddResult(String jsonStr) {
        boolean addResult = false;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            // getInt accepts 0 or "0", and the int is turned back into text, so {"err":0} gives
            // "0" and true while {"err":3} gives false.
            String status = jsonObject.getInt("err") + "";

            if (status.equals("0")) {
                addResult = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed JSON or a missing err key ends here, leaves the result false and sends a
            // crash statistic event with the exception message.
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "阅读返回添加书籍：" + e.getMessage());
        }
        return addResult;
    }

}
