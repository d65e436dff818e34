/*
 * Fetches a menu-and-configuration response with Volley, stores many settings from it in shared
 * preferences, and hands the parsed menu list and server error message to the listener.
 * loadTopMenu saves the listener and menu type, then builds a GET StringRequest tagged "topMenu"
 * and enqueues it. Both callbacks first cancel every request under that tag. parseTopMenu applies
 * settings only when the "err" field equals "0": saveConfig handles the startup image, jump rate,
 * share info, URL settings and the menu list through parseMenus, then parseAdConfig runs. The
 * menus and errorMessage fields are written during parsing and read by the success callback, so
 * overlapping loads on one instance share them.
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
import com.beldarix.bean.Share;
import com.beldarix.bean.TopMenu;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 头部菜单请求接口
 * 
 */
public class HttpTopMenu extends HttpBase {

    private StringRequest   request;

    /**
     * parseMenus compares against this exact string: a value equal to "MENU_TYPE" reads the "menu"
     * array, and any other value reads "menustore". loadTopMenu overwrites it on every call.
     */
    private String          menuType     = "MENU_TYPE";

    private Activity        activity;

    /**
     * On success it gets the parsed list and errorMessage. On a network failure it gets null plus
     * whatever errorMessage already holds, then onError.
     */
    private HttpListener.topMenuListener menuListener;

    private EbookApplication application;

    /** 错误信息 */
    private String          errorMessage;

    /**
     * Replaced by a new empty list on every parse, and only parseMenus adds to it. It stays empty
     * when err is not "0" or the menu array cannot be read.
     */
    private ArrayList<TopMenu> menus;

    public HttpTopMenu(Context context) {
        // The cast makes construction throw ClassCastException unless the context is an Activity.
        activity = (Activity) context;
        application = EbookApplication.getInstance();
    }

    /**
     * 网络请求
     * 
     * @param topMenuListener
     * @param menuType
     *            获取的具体菜单
     */
    public void loadTopMenu(HttpListener.topMenuListener topMenuListener, String menuType) {
        try {
            // These go into fields because the anonymous callbacks and parse helpers read them
            // after this method has returned.
            this.menuListener = topMenuListener;
            this.menuType = menuType;

            String url = "" + getPackageVersionParams(activity);

            request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

                public void onResponse(String s) {
                    cancelRequest();

                    // The list and errorMessage are produced by the same parse, so errorMessage
                    // here is the "errmsg" of this response when that key was present.
                    menuListener.onResult(parseTopMenu(s), errorMessage);
                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    cancelRequest();

                    // errorMessage is not reset here: it keeps the value from an earlier parse on
                    // this instance, or null if there was none.
                    menuListener.onResult(null, errorMessage);
                    menuListener.onError("");
                }
            }) {
                // The body is decoded as UTF-8 whatever charset the headers declare. If decoding
                // throws, null is delivered to onResponse as a success.
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {

                    String result = null;

                    try {
                        result = new String(response.data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                }
            };

            // The first attempt waits 5000 ms. With one retry and multiplier 1.0, Volley grows the
            // timeout by 5000 × 1.0, so the retry waits 10000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1,

            1.0F));

            application.addToRequestQueue(request, "topMenu");
        } catch (Exception e) {
            // Any exception while building or queuing the request ends here. The listener gets
            // onError, and the message goes out as a statistics event.
            cancelRequest();
            menuListener.onError("");
            StatisticUtil.sendEvent(activity,StatisticUtil.catchCrash, "获取头部菜单：" + e.getMessage());
        }
    }

    /**
     * 取消网络请求
     * 
     */
    private void cancelRequest() {
        application.cancelRequests("topMenu");
    }

    /*************************
     * 解析
     *********************************/
    private ArrayList<TopMenu> parseTopMenu(String s) {
        LogUtil.logWithTag("book", s);

        menus = new ArrayList<TopMenu>();
        String err = null;
        JSONObject totalResult = null;

        // A null or malformed body leaves totalResult null. The next block then throws
        // NullPointerException and swallows it, so err stays null and nothing is saved.
        try {
            totalResult = new JSONObject(s);
        } catch (Exception e) {

        }
        try {
            // err is read before errmsg. If "err" is missing, errorMessage is not updated and
            // keeps its earlier value.
            err = totalResult.getString("err");
            errorMessage = totalResult.getString("errmsg");

        } catch (Exception e) {
        }

        // The comparison is null-safe. For example, err "1" skips all saving and returns an empty
        // list together with the server's errmsg.
        if ("0".equals(err)) {
            // 保存配置信息
            saveConfig(totalResult);

            // 解析广告参数
            parseAdConfig(totalResult);
        }
        return menus;
    }

    /**
     * 解析广告的参数配置
     * 
     * @param result
     */
    private void parseAdConfig(JSONObject result) {

        JSONObject adconfig = null;

        try {
            adconfig = new JSONObject(result.getString(""));
        } catch (Exception e) {
        }
        // Each block is guarded on its own, so a missing "baidu" object does not stop the splash
        // settings. AppId is stored before AdUnitTag is read, so a missing AdUnitTag still leaves
        // AppId saved.
        try {
            JSONObject baidu = adconfig.getJSONObject("baidu");
            String appId = baidu.getString("AppId");
            SharedPreferencesUtils.setAdAppId(activity, appId);
            String adUnitTag = baidu.getString("AdUnitTag");
            SharedPreferencesUtils.setUnitTag(activity, adUnitTag);
        } catch (Exception e) {
        }
        try {
            JSONObject splash = adconfig.getJSONObject("splash");
            // active is stored before the nested splash object is read, so it persists even when
            // that object is absent.
            String active = splash.getString("active");
            SharedPreferencesUtils.setActive(activity, active);
            saveSplashUrl(splash.getJSONObject(""));
        } catch (Exception e) {
        }

    }

    /**
     * 保存开屏广告的地址
     */
    private void saveSplashUrl(JSONObject splashData) {
        // The splash "url" value is stored through setAppDownloadUrl.
        String splashUrl = StringUtil.getJsonString(splashData, "url");
        SharedPreferencesUtils.setAppDownloadUrl(activity, splashUrl);
    }

    /**
     * 保存过渡广告的配置信息和分享信息
     */
    private void saveConfig(JSONObject result) {
        JSONObject searchValue = null;

        // 保存广告地址
        String imageUrl = StringUtil.getJsonString(result, "startupimg");
        SharedPreferencesUtils.setAdvertisement(activity, imageUrl);

        // 保存随机跳转的概率
        int jumprate = StringUtil.getJsonInt(result, "jumprate");
        SharedPreferencesUtils.setClickProbability(activity, jumprate);

        // 分享信息
        try {
            // org.json getString throws on a missing key instead of returning null. So any absent
            // share field aborts this block before setShare, and the stored Share is left
            // unchanged.
            JSONObject shareinfoJson = new JSONObject(result.getString("shareinfo"));
            String url = shareinfoJson.getString("url") == null ? "" : shareinfoJson
                    .getString("url");
            String extra = shareinfoJson.getString("") == null ? "" : shareinfoJson
                    .getString("");
            String intro = shareinfoJson.getString("intro") == null ? "" : shareinfoJson
                    .getString("intro");
            String title = shareinfoJson.getString("title") == null ? "" : shareinfoJson
                    .getString("title");
            Share share = new Share(url, extra, intro, title);
            SharedPreferencesUtils.setShare(activity, share);
        } catch (Exception e) {
        }

        // 保存地址相关的配置信息
        JSONObject urls = null;
        try {
            // If "urls" is missing or malformed, urls stays null, and that null is passed to every
            // helper below.
            urls = new JSONObject(result.getString("urls"));
        } catch (Exception e) {
        }

        // 解析头部菜单
        parseMenus(urls);

        // 保存搜索相关的参数
        try {
            // A missing "search" object leaves searchValue null, and it is still handed to
            // saveSearchConfig.
            searchValue = new JSONObject(urls.getString("search"));
        } catch (Exception e) {
        }
        saveSearchConfig(searchValue);

        // 保存关于我们的地址
        saveAbout(urls);

        // 保存下载相关的地址
        saveDownloadUrls(urls);

        // 保存免责协议的地址
        saveDisclaimer(urls);

        // 保存书籍信息的地址
        saveBookInfo(urls);
    }

    /**
     * 解析头部菜单
     * 
     * @param urls
     */
    private void parseMenus(JSONObject urls) {
        try {
            JSONArray jsonArray;
            if("MENU_TYPE".equals(menuType)){
                jsonArray = new JSONArray(urls.getString("menu"));
            }else{
                jsonArray = new JSONArray(urls.getString("menustore"));
            }
            
            // Each element must be an object with "title" and "url". The first bad element throws,
            // which keeps earlier entries in menus and skips the flag below.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject menuFromService = (JSONObject) jsonArray.get(i);
                String title = menuFromService.getString("title");
                String url = menuFromService.getString("url");
                TopMenu topMenu = new TopMenu(title, url);
                menus.add(topMenu);
            }
            // The flag is set only after the whole array has been read without error.
            SharedPreferencesUtils.setGetTopMenu(activity, true);
        } catch (Exception e) {
            // Failures, including a null urls, are reported as a statistics event rather than
            // rethrown.
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "" + e.getMessage());
        }
    }

    /**
     * 保存搜索相关的参数配置
     * 
     * @param searchValue
     */
    private void saveSearchConfig(JSONObject searchValue) {
        // Two separate reads, so each preference is written independently of the other.
        String get = StringUtil.getJsonString(searchValue, "get");
        SharedPreferencesUtils.setGet(activity, get);

        String index = StringUtil.getJsonString(searchValue, "index");
        SharedPreferencesUtils.setIndex(activity, index);
    }

    /**
     * 保存关于我们地址
     * 
     * @param urls
     */
    private void saveAbout(JSONObject urls) {
        String about = StringUtil.getJsonString(urls, "about");
        SharedPreferencesUtils.setAboutPageUrl(activity, about);
    }

    /**
     * 保存下载地址
     * 
     * @param urls
     */
    private void saveDownloadUrls(JSONObject urls) {
        String downloadUrl = StringUtil.getJsonString(urls, "downloadurl");
        SharedPreferencesUtils.setDownloadUrl(activity, downloadUrl);

        String zipUrl = StringUtil.getJsonString(urls, "");
        SharedPreferencesUtils.setZipUrl(activity, zipUrl);

        String bookfileUrl = StringUtil.getJsonString(urls, "bookfileurl");
        SharedPreferencesUtils.setBookFileUrl(activity, bookfileUrl);
    }

    /**
     * 保存免责协议的地址
     * 
     * @param urls
     */
    private void saveDisclaimer(JSONObject urls) {
        String disclaimerUrl = StringUtil.getJsonString(urls, "mianze");
        SharedPreferencesUtils.setMianzeUrl(activity, disclaimerUrl);
    }

    private void saveBookInfo(JSONObject urls) {
        try {
            // getString throws on a null urls or a missing "bookinfo" key. The exception is
            // printed, and the stored book-info URL keeps its previous value.
            String bookInfoUrl = urls.getString("bookinfo");
            bookInfoUrl = bookInfoUrl.replace("", "").trim();
            SharedPreferencesUtils.setBookInfoUrl(activity, bookInfoUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
