/*
 * Binds a guest account to a user name and password through a signed POST, and stores the returned
 * token and name when the server reports success. bind copies its arguments into fields through
 * storeParams, then builds a StringRequest tagged "touristBind". That request's getParams sends
 * uname, the MD5 of upass, pushid and a sign computed over those three. On success the listener
 * gets the err code from parseBindResponse, and a register statistics event is sent. Network
 * errors and setup exceptions both report the same fixed connection message.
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
import com.beldarix.utils.MD5;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 游客账号绑定请求
 * 
 * 
 */
public class HttpTouristBind extends HttpBase {

    private Activity        activity;

    private String          username;

    private String          password;

    private String          pushId;

    private String          token;

    private EbookApplication application;

    private HttpListener.bindListener listener;

    private StringRequest   request;

    public HttpTouristBind(Context context) {
        activity = (Activity) context;
        application = EbookApplication.getInstance();
    }

    /**
     * The values are kept in fields because Volley calls getParams later, when it builds the
     * request body. A second bind on this instance before that point would replace them.
     */
    private void storeParams(HttpListener.bindListener listener, String username, String password, String pushId, String token) {
        this.listener = listener;
        this.username = username;
        this.password = password;
        this.pushId = pushId;
        this.token = token;
    }

    /**
     * 绑定游客账号
     */
    public void bind(HttpListener.bindListener bindListener, final String uname, final String upass, String pushId, String token) {
        try {
            storeParams(bindListener, uname, upass, pushId, token);

            // The stored token goes into the query string as it is. A null token becomes the text
            // "null".
            String url = "https://app.ebook.example/app/user_api.php?act=accbind&token=" + this.token + getPackageVersionParams(activity);

            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

                public void onResponse(String response) {
                    cancelRequest();

                    // onSuccess receives the server's err string: "0" when the bind succeeded, or
                    // null if the body could not be parsed far enough.
                    listener.onSuccess(parseBindResponse(response));

                    // The register event is sent with the user name whatever err came back.
                    StatisticUtil.sendEvent(activity, StatisticUtil.register, username);
                }
            }, new Response.ErrorListener() {

                public void onErrorResponse(VolleyError volleyError) {
                    cancelRequest();
                    listener.onError("请检查您的网络连接");
                }
            }) {

                @Override
                protected java.util.Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uname", username);
                    // Only the MD5 hash of the password is sent.
                    params.put("upass", MD5.getMD5(password));
                    params.put("pushid", HttpTouristBind.this.pushId);
                    // The sign is computed from the map as it stands here, so it covers the three
                    // fields above and not itself.
                    params.put("sign", Sort.getSign(params));

                    return params;
                };

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {

                    String result = null;

                    try {
                        // The body is decoded as UTF-8 whatever charset the headers declare. A
                        // failed decode delivers null as a success.
                        result = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                }
            };

            enqueueRequest();
        } catch (Exception e) {
            cancelRequest();
            listener.onError("请检查您的网络连接");
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "" + e.getMessage());
        }
    }

    private void enqueueRequest() {
        // Timeout is 5000 ms for the first attempt. The single retry waits 10000 ms, because the
        // timeout grows by 5000 × 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1,
                1.0F));

        application.addToRequestQueue(request, "touristBind");
    }

    private void cancelRequest() {
        application.cancelRequests("touristBind");
    }

    private String parseBindResponse(String response) {
        String err = null;

        try {
            JSONObject result = new JSONObject(response);

            err = result.getString("err");
            // The value is not kept, but a missing errmsg key throws here. err is then returned
            // while the token and name below are not saved.
            result.getString("errmsg");

            // Token and name are both read before either is saved, so a missing "uname" leaves
            // both preferences unchanged.
            if ("0".equals(err)) {
                String token = result.getString("token");
                String name = result.getString("uname");

                // 储存用户的token值
                SharedPreferencesUtils.setToken(activity, token);
                SharedPreferencesUtils.setName(activity, name);
            }
        } catch (Exception e) {
            // JSON failures are only reported. err is returned as far as it was read, which is
            // null if the body was not valid JSON.
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "" + e.getMessage());
        }

        return err;
    }
}
