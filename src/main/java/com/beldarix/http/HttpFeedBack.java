/*
 * Posts user feedback through Volley and reports the server's message back. submitFeedBack stores
 * the text and contact in fields, builds a POST whose getParams reads those fields, and queues it
 * under the feedback tag. The success callback extracts the msg field with parseResponse. The
 * error callback and any exception during setup both report a fixed network-error message.
 */
package com.beldarix.http;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.beldarix.application.EbookApplication;
import com.beldarix.utils.Sort;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpFeedBack extends HttpBase {

    private Activity activity;
    private EbookApplication app;
    private StringRequest request;
    private HttpListener.feedBackListener listener;
    private String content;
    private String contact;

    public HttpFeedBack(Context context) {
        activity = (Activity) context;
        app = EbookApplication.getInstance();
    }

    public void submitFeedBack(HttpListener.feedBackListener listener, String content, String contact) {
        try {
            this.listener = listener;
            this.content = content;
            this.contact = contact;
            String url = "http://app.novel.example/app/book_api.php?act=suggest" + super.getPackageVersionParams(activity);
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    cancelRequest();
                    HttpFeedBack.this.listener.onSuccess(HttpFeedBack.this.parseResponse(response));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    cancelRequest();
                    HttpFeedBack.this.listener.onError("请检查您的网络连接");
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("content", HttpFeedBack.this.content);
                    params.put("contact", HttpFeedBack.this.contact);
                    params.put("device", Build.MODEL);
                    params.put("version", Utils.getVersionName(activity));
                    params.put("platform", "Android");
                    String signParams = Sort.getSign(params);
                    params.put("sign", signParams);
                    params.put("package", activity.getPackageName());
                    return params;
                }
            };
            // With a 5000 ms timeout, one retry and a backoff multiplier of 1, the retry waits
            // 5000 + 5000 × 1 = 10000 ms, so an unreachable server fails after about 15 seconds in
            // total.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));// 设置超时时间 ，重发次数
            app.addToRequestQueue(request, "feedback");
        } catch (Exception e) {
            cancelRequest();
            listener.onError("请检查您的网络连接");
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "意见反馈：" + e.getMessage());
        }
    }

    private void cancelRequest() {
        app.cancelRequests("feedback");
    }

    /**
     * Returns the msg string, or null if the body is not JSON or lacks err, errmsg or msg.
     * getString throws for a missing key, and the catch only records an event.
     */
    private String parseResponse(String response) {
        String msg = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            jsonObject.getString("err");
            jsonObject.getString("errmsg");
            msg = jsonObject.getString("msg");
        } catch (Exception e) {
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "意见反馈解析：" + e.getMessage());
        }
        return msg;
    }
}
