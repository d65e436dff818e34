/*
 * Asks the server for a guest identity through a signed POST of the device id and push id, keeps
 * the session cookie from the reply, and passes the raw body to the listener. login stores its
 * arguments and builds a StringRequest tagged "touristLogin". Its getParams signs udid and pushid,
 * and its parseNetworkResponse keeps standard StringRequest decoding but also saves the first part
 * of Set-Cookie as the session. Both callbacks cancel the tag before notifying. A setup exception
 * is only sent to statistics, so the listener gets no callback in that case.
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
import com.android.volley.toolbox.StringRequest;
import com.beldarix.application.EbookApplication;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 游客身份登录请求
 * 
 * 
 */
public class HttpTouristLogin extends HttpBase {

    private Activity        activity;

    private String          udid;

    private String          pushId;

    private EbookApplication application;

    private HttpListener.touristLogin listener;

    private StringRequest   request;

    public HttpTouristLogin(Context context) {
        activity = (Activity) context;
        application = EbookApplication.getInstance();
    }

    /**
     * The values are kept in fields because getParams runs later, when Volley builds the request
     * body.
     */
    private void storeParams(HttpListener.touristLogin listener, String udid, String pushId) {
        this.listener = listener;
        this.udid = udid;
        this.pushId = pushId;
    }

    /**
     * 获取游客身份状态
     */
    public void login(HttpListener.touristLogin touristLogin, String udid, String pushId) {
        try {
            storeParams(touristLogin, udid, pushId);

            String url = "http://app.ebook.example/app/user_api.php?act=guest" + getPackageVersionParams(activity);
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

                public void onResponse(String response) {
                    cancelRequest();
                    // The body is handed over unparsed, so any err check is up to the listener.
                    listener.onSuccess(response);
                }
            }, new Response.ErrorListener() {

                public void onErrorResponse(VolleyError volleyError) {
                    cancelRequest();
                    listener.onError(volleyError);
                }
            }) {

                @Override
                protected java.util.Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("udid", HttpTouristLogin.this.udid);
                    params.put("pushid", HttpTouristLogin.this.pushId);
                    // The sign covers only udid and pushid, since it is computed before being put
                    // into the map.
                    params.put("sign", Sort.getSign(params));

                    return params;
                };

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // The superclass decodes the body with the charset from the response headers,
                    // falling back to ISO-8859-1. This runs on Volley's network thread, before
                    // delivery.
                    Response<String> superResponse = super.parseNetworkResponse(response);

                    String cookie = response.headers.get("Set-Cookie");
                    if (cookie != null) {
                        // Only the part before the first semicolon is saved. For example,
                        // "sid=abc; path=/" is stored as "sid=abc".
                        String session = cookie.split(";")[0];
                        SharedPreferencesUtils.setSession(activity, session);
                    }

                    return superResponse;
                }
            };

            enqueueRequest();
        } catch (Exception e) {
            cancelRequest();
            // Unlike the network-error path, the listener is not called here.
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "" + e.getMessage());
        }
    }

    private void enqueueRequest() {
        // Timeout is 5000 ms for the first attempt and 10000 ms for the single retry, with
        // multiplier 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1,
                1.0F));

        application.addToRequestQueue(request, "touristLogin");
    }

    private void cancelRequest() {
        application.cancelRequests("touristLogin");
    }
}
