/*
 * Fetches the font list as raw text and passes it to the listener, with null meaning the request
 * failed or could not be built. It follows the same pattern as HttpOtherSource, including the book
 * tag that both classes queue and cancel under.
 */
package com.beldarix.http;

import android.app.Activity;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beldarix.application.EbookApplication;

public class HttpSettingFont extends HttpBase {

    private Activity activity;
    private EbookApplication app;
    private StringRequest request;
    private HttpListener.getSettingFontListener listener;

    public HttpSettingFont(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    private void setListener(HttpListener.getSettingFontListener listener) {
        this.listener = listener;
    }

    /**
     * listener is used directly in the callbacks rather than the field, so each request reports to
     * the listener it was started with.
     */
    public void loadSettingFont(final HttpListener.getSettingFontListener listener) {
        try {
            setListener(listener);
            String url = "http://app.novel.example/app/book_api.php?act=fontlist" + super.getPackageVersionParams(activity);
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    cancelRequest();
                    listener.onResult(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    cancelRequest();
                    listener.onResult(null);
                }
            });
            // The request field must be set before sendRequest, which applies a 5000 ms timeout
            // with one retry and queues it.
            sendRequest();
        } catch (Exception e) {
            cancelRequest();
            listener.onResult(null);
        }
    }

    private void sendRequest() {
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));// 设置超时时间 ，重发次数
        app.addToRequestQueue(request, "book");
    }

    private void cancelRequest() {
        app.cancelRequests("book");
    }
}
