/*
 * Checks the server for the newest app version with a GET and turns the JSON reply into an
 * UpdateApkInfo for the listener. checkUpdate creates the success and error listeners and appends
 * HttpBase's package/version parameters to the fixed check URL. It then enqueues a StringRequest
 * under requestTag, and each callback cancels that tag before reporting. parseUpdateInfo reads
 * version, title, isforceupdate, content and downurl, and URL-decodes each one. It returns null
 * when the body is empty or not JSON, so the listener then sees the same null as on a network
 * error.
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
import com.beldarix.bean.UpdateApkInfo;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 获取最新apk版本
 */
public class HttpUpdateApkVersion extends HttpBase {

    private StringRequest   request;

    private Activity        activity;

    private EbookApplication application;

    /**
     * The HTTP method and the base URL are fixed fields, and only checkUpdate reads them.
     */
    private int             requestMethod = Request.Method.GET;

    private String          url           = "http://app.ebook.example/app/checkver.php?platform=android";

    /**
     * The same tag is used for queuing and cancelling, so cancelRequest drops every request queued
     * under it.
     */
    private String          requestTag    = "";

    public HttpUpdateApkVersion(Context context) {
        activity = (Activity) context;
        application = EbookApplication.getInstance();
    }

    /**
     * 获取Update信息
     * 
     * @param getUpdateApkListener
     */
    public void checkUpdate(final HttpListener.getUpdateApkListener getUpdateApkListener) {
        Response.Listener<String> successListener = createSuccessListener(getUpdateApkListener);
        Response.ErrorListener errorListener = createErrorListener(getUpdateApkListener);

        StringBuilder urlBuilder = new StringBuilder(url);
        // The parameters from HttpBase are appended after the "platform=android" query that is
        // already in the URL.
        String requestUrl = urlBuilder.append(super.getPackageVersionParams(activity)).toString();

        request = new StringRequest(requestMethod, requestUrl, successListener, errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String result = null;
                try {
                    result = new String(response.data, "");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        enqueueRequest();
    }

    /**
     * 成功后的方法处理
     * 
     * @param getUpdateApkListener
     */
    private Response.Listener<String> createSuccessListener(final HttpListener.getUpdateApkListener getUpdateApkListener) {
        return new Response.Listener<String>() {

            public void onResponse(String response) {
                // The tag is cancelled before parsing, so any other request still queued under it
                // is dropped.
                cancelRequest();
                UpdateApkInfo apkInfo = parseUpdateInfo(response);
                getUpdateApkListener.onResult(apkInfo);
            }
        };
    }

    /**
     * 请求失败后的处理方法
     * 
     * @param getUpdateApkListener
     */
    private Response.ErrorListener createErrorListener(final HttpListener.getUpdateApkListener getUpdateApkListener) {
        return new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                cancelRequest();
                // A network failure is reported as a null result, with no error detail.
                getUpdateApkListener.onResult(null);
            }
        };
    }

    private void enqueueRequest() {
        // Timeout is 5000 ms for the first attempt and 10000 ms for the single retry, with
        // multiplier 1.0.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1,
                1.0F));

        application.addToRequestQueue(request, requestTag);
    }

    private void cancelRequest() {
        application.cancelRequests(requestTag);
    }

    /**
     * 解析更新信息
     * 
     * @param response
     */
    public UpdateApkInfo parseUpdateInfo(String response) {

        // The result stays null unless the body is non-empty and parses as a JSON object.
        UpdateApkInfo updateApkInfo = null;
        try {
            if (!Strings.isEmpty(response)) {
                response = response.replace("","\"");
                response = response.replace("","\"");
                JSONObject jsonRoot = new JSONObject(response);
                // The object is created before any field is read. A missing key leaves it returned
                // with no fields set, and a failed decode leaves only the fields set before that
                // step.
                updateApkInfo = new UpdateApkInfo();
                String version = jsonRoot.getString("version");
                String title = jsonRoot.getString("title");
                String isforceupdate = jsonRoot.getString("isforceupdate");
                String content = jsonRoot.getString("content");
                String downurl = jsonRoot.getString("downurl");

                // URLDecoder turns "+" into a space and decodes percent escapes. For example,
                // "New+version%21" becomes "New version!".
                updateApkInfo.setVersion(URLDecoder.decode(version, "UTF-8"));
                updateApkInfo.setTitle(URLDecoder.decode(title, "UTF-8"));
                updateApkInfo.setIsforceupdate(URLDecoder.decode(isforceupdate, "UTF-8"));
                updateApkInfo.setContent(URLDecoder.decode(content, "UTF-8"));
                updateApkInfo.setDownurl(URLDecoder.decode(downurl, "UTF-8"));

                // The log shows the raw downurl before URL decoding.
                LogUtil.logDebug("downurl:" + downurl);
            }
        } catch (Exception e) {
            // Exceptions are reported to statistics and not rethrown, so the caller always gets a
            // return value.
            StatisticUtil.sendEvent(activity,StatisticUtil.catchCrash, ""+e.getMessage());
        }

        return updateApkInfo;
    }

}
