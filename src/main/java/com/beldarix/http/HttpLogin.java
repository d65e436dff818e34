/*
 * Logs a user in with a signed POST and keeps the session cookie from the reply. login saves the
 * credentials and push id in fields and queues a Volley request whose getParams reads them when
 * the body is built. Its parseNetworkResponse stores the first part of any Set-Cookie header
 * before the raw body reaches onSuccess. Failures reach onError with the VolleyError; a setup
 * exception is recorded as an event.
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
import com.beldarix.utils.MD5;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.util.HashMap;
import java.util.Map;

public class HttpLogin extends HttpBase {

    private Activity activity;
    private EbookApplication app;
    private StringRequest request;
    private HttpListener.loginListener listener;
    private String username;
    private String password;
    private String pushId;

    public HttpLogin(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    public void login(HttpListener.loginListener listener, String username, String password, String pushId) {
        try {
            this.listener = listener;
            this.username = username;
            this.password = password;
            this.pushId = pushId;
            String url = "https://app.novel.example/app/user_api.php?act=login" + super.getPackageVersionParams(activity);
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    cancelRequest();
                    HttpLogin.this.listener.onSuccess(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HttpLogin.this.listener.onError(error);
                    cancelRequest();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<>();
                    params.put("chname", HttpLogin.this.username);
                    params.put("chpass", MD5.getMD5(HttpLogin.this.password));
                    params.put("pushid", HttpLogin.this.pushId);

                    String signParams = Sort.getSign(params);
                    params.put("sign", signParams);
                    return params;
                }

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                    Response<String> superResponse = super.parseNetworkResponse(networkResponse);
                    // Keep the session cookie for later requests
                    Map<String, String> headers = networkResponse.headers;
                    String cookie = headers.get("Set-Cookie");
                    if (cookie != null) {
                        String session = cookie.split(";")[0];
                        SharedPreferencesUtils.setSession(activity, session);
                    }
                    return superResponse;
                }
            };
            // The first attempt times out at 5000 ms; the single retry gets 10000 ms, because the
            // multiplier of 1 adds the current timeout to itself.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));// 设置超时时间 ，重发次数
            app.addToRequestQueue(request, "login");
        } catch (Exception e) {
            cancelRequest();
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "登录：" + e.getMessage());
        }
    }

    /**
     * Uses the same tag the request was queued with in login.
     */
    private void cancelRequest() {
        app.cancelRequests("login");
    }
}
