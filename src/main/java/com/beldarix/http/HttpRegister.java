/*
 * Registers an account with a signed POST and stores the login token the server returns. register
 * saves the credentials and push id in fields and queues a Volley request under the register tag.
 * On a reply, parseResponse stores the token when err is "0" and returns errmsg, which goes to
 * onSuccess. A register statistics event with the username is then sent. Network errors and setup
 * exceptions both report a fixed network-error message.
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
import com.beldarix.utils.DeviceId;
import com.beldarix.utils.MD5;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpRegister extends HttpBase {

    private Activity activity;
    private EbookApplication app;
    private StringRequest request;
    private HttpListener.registerListener listener;
    private String username;
    private String password;
    private String pushId;

    public HttpRegister(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    public void register(HttpListener.registerListener listener, String username, String password, String pushId) {
        try {
            this.listener = listener;
            this.username = username;
            this.password = password;
            this.pushId = pushId;
            String url = "https://app.novel.example/app/user_api.php?act=register" + super.getPackageVersionParams(activity);
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    cancelRequest();
                    // The statistics event follows every answered request, whether or not the
                    // server accepted the registration.
                    HttpRegister.this.listener.onSuccess(parseResponse(response));
                    StatisticUtil.sendEvent(activity, StatisticUtil.register, HttpRegister.this.username);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    cancelRequest();
                    HttpRegister.this.listener.onError("请检查您的网络连接");
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("uname", HttpRegister.this.username);
                    params.put("upass", MD5.getMD5(HttpRegister.this.password));
                    params.put("pushid", HttpRegister.this.pushId);
                    params.put("uuid", DeviceId.getDeviceId());
                    String signParams = Sort.getSign(params);
                    params.put("sign", signParams);
                    return params;
                }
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
            // Retry timing is 5000 ms, then one retry at 10000 ms with the multiplier of 1.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));// 设置超时时间 ，重发次数
            app.addToRequestQueue(request, "register");
        } catch (Exception e) {
            cancelRequest();
            listener.onError("请检查您的网络连接");
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "注册：" + e.getMessage());
        }
    }

    private void cancelRequest() {
        app.cancelRequests("register");
    }

    /**
     * errmsg is read before the token, so it is returned even when err is "0" but token is
     * missing. If err or errmsg is absent or the body is not JSON, null is returned and nothing is
     * stored.
     */
    private String parseResponse(String response) {
        String errMsg = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            String err = jsonObject.getString("err");
            errMsg = jsonObject.getString("errmsg");
            if ("0".equals(err)) {
                String token = jsonObject.getString("token");
                SharedPreferencesUtils.setToken(activity, token);
            }
        } catch (Exception e) {
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "注册信息解析：" + e.getMessage());
        }
        return errMsg;
    }
}
