/*
 * Reports a problem with a chapter to the server. submitError stores the book, chapter and error
 * type in fields and posts them with a sign; the anonymous request reads those fields when Volley
 * builds the body. On a reply, requests tagged "bookerror" are cancelled and onSuccess receives
 * parseErrorResponse's message, which is null when the server did not report success. Network
 * failures go to onError instead.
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
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpBookError extends HttpBase {

    private Activity activity;
    private EbookApplication app;
    private HttpListener.bookErrorListener listener;
    private StringRequest request;
    private String bookId;
    private String chapterId;
    private String errorType;

    public HttpBookError(Context context) {
        this.activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    public void submitError(HttpListener.bookErrorListener listener, String bookId, String chapterId, String errorType) {
        try {
            this.listener = listener;
            this.bookId = bookId;
            this.chapterId = chapterId;
            this.errorType = errorType;

            // The URL carries package and version parameters but no token, and no session header
            // is added.
            request = new StringRequest(Request.Method.POST, "http://app.ebook.example/app/book_api.php?act=submiterr" + getPackageVersionParams(activity), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    cancelErrorRequest();
                    HttpBookError.this.listener.onSuccess(parseErrorResponse(response));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    cancelErrorRequest();
                    // A network failure passes a fixed message, not the Volley error.
                    HttpBookError.this.listener.onError("请检查您的网络连接");
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Values come from the fields set in submitError, not from the method
                    // parameters.
                    params.put("aid", HttpBookError.this.bookId);
                    params.put("cid", HttpBookError.this.chapterId);
                    params.put("type", HttpBookError.this.errorType);
                    // The sign covers aid, cid and type and is added to the map after it is
                    // computed.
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

            app.addToRequestQueue(request, "bookerror");
        } catch (Exception e) {
            // A failure while building the request only sends a statistic event; the listener is
            // not called.
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "发送报错信息：" + e.getMessage());
        }
    }

    private void cancelErrorRequest() {
        app.cancelRequests("bookerror");
    }

    private String parseErrorResponse(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String err = jsonObject.getString("err");
            // The value is unused, but a reply without errmsg throws and is treated as a parse
            // failure.
            jsonObject.getString("errmsg");

            String message = null;
            // Only err "0" reads msg; a success reply without msg throws and also yields null.
            if ("0".equals(err)) {
                //发送成功
                message = jsonObject.getString("msg");
            } else {
                //发送失败
                message = null;
            }
            return message;
        } catch (Exception e) {
            // Bad JSON or missing keys send a statistic event and fall through to return null.
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "发送报错信息解析：" + e.getMessage());
        }
        return null;
    }
}
