package com.beldarix.view;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldarix.utils.LogUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 网页与原生之间的消息桥：
 * 网页通过 WebViewJavascriptBridge.send(data, callback) 发送 JSON 消息（assets/WebViewJavascriptBridge.js），
 * 消息经 JS 接口对象 WVJBInterface（或 wvjbscheme:// 链接）到达这里，在 UI 线程交给 WVJBHandler.request(data, callback)；
 * callback.callback(response) 再通过 evaluateJavascript 把回复送回网页。主页面加载失败时调用 WVJBHandler.onLoadError()。
 */
public class WVJBWebViewClient extends WebViewClient {

    /** 网页脚本(assets)的文件名 */
    private static final String BRIDGE_SCRIPT = "WebViewJavascriptBridge.js";
    /** 注入到网页中的 JS 接口对象名 */
    private static final String INTERFACE_NAME = "WVJBInterface";
    /** 不支持 JS 接口时网页使用的链接协议 */
    private static final String SCHEME = "wvjbscheme";

    private final WebView webView;
    private final WVJBHandler handler;
    /**
     * Bound to the main looper, so posts from the JavaBridge thread and from UI callbacks alike
     * run on the UI thread in queue order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the bridge script text, cached after the first successful read; it stays null while
     * reading fails.
     */
    private String script;

    public interface WVJBHandler {
        /** 网页发来的消息，data.toString() 为 JSON 文本 */
        void request(Object data, WVJBResponseCallback callback);

        /** 主页面加载失败 */
        void onLoadError();
    }

    public interface WVJBResponseCallback {
        /** 把回复发回网页 */
        void callback(Object data);
    }

    public WVJBWebViewClient(WebView webView, WVJBHandler handler) {
        this.webView = webView;
        this.handler = handler;
    }

    /**
     * 初始化：打开 JS 并注入接口对象
     */
    public void enableBridge() {
        // Call this before loading the page: an object added with addJavascriptInterface appears
        // only in pages loaded afterwards.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new BridgeInterface(), INTERFACE_NAME);
    }

    /** 网页端通过 window.WVJBInterface.send(json) 调用，运行在 JavaBridge 线程 */
    private class BridgeInterface {
        @JavascriptInterface
        public void send(String message) {
            dispatchMessage(message);
        }
    }

    /**
     * 解析 {"data":..., "callbackId":...} 并在 UI 线程交给 handler
     */
    private void dispatchMessage(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Bad JSON, and any exception thrown by the handler itself, land in the catch
                    // below, where only the message text is logged.
                    JSONObject json = new JSONObject(message);
                    Object data = json.opt("data");
                    // optString with a null fallback yields null when callbackId is absent, which
                    // makes the reply callback a no-op; opt likewise gives null data when "data"
                    // is absent.
                    final String callbackId = json.optString("callbackId", null);
                    WVJBResponseCallback callback = new WVJBResponseCallback() {
                        @Override
                        public void callback(Object responseData) {
                            if (callbackId != null) {
                                sendResponse(callbackId, responseData);
                            }
                        }
                    };
                    if (handler != null) {
                        handler.request(data, callback);
                    }
                } catch (Exception e) {
                    LogUtil.logWarn("WVJB消息解析失败:" + message);
                }
            }
        });
    }

    private void sendResponse(String callbackId, Object responseData) {
        try {
            // In org.json, putting a null responseData removes the key, so the page then receives
            // only responseId.
            JSONObject response = new JSONObject();
            response.put("responseId", callbackId);
            response.put("responseData", responseData);
            // quote turns the reply's JSON text into a JavaScript string literal, so the page
            // receives a string to parse and quotes inside it cannot end the call early.
            evaluate("WebViewJavascriptBridge._handleMessageFromJava(" + JSONObject.quote(response.toString()) + ");");
        } catch (Exception e) {
            LogUtil.logWarn("WVJB回复失败:" + e.getMessage());
        }
    }

    private void evaluate(final String js) {
        // Posted even when already on the UI thread, which keeps replies and script injection in
        // one first-in, first-out order.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists only from KitKat on; older WebViews run the code
                // through a javascript: URL instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(js, null);
                } else {
                    webView.loadUrl("javascript:" + js);
                }
            }
        });
    }

    /** 读取 assets 中的桥接脚本 */
    private String loadScript() {
        if (script == null) {
            InputStream in = null;
            try {
                in = webView.getContext().getAssets().open(BRIDGE_SCRIPT);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                // Reads the whole script into memory before decoding it as UTF-8, so a multi-byte
                // character split across two buffer reads stays intact.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                script = out.toString("UTF-8");
            } catch (Exception e) {
                LogUtil.logWarn("WVJB脚本读取失败:" + e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return script;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // wvjbscheme://send?msg=<json> 为网页发来的消息，其它链接照常在本页打开
        if (url != null && url.startsWith(SCHEME + "://")) {
            // getQueryParameter undoes percent-encoding, which gives the raw JSON text.
            String message = Uri.parse(url).getQueryParameter("msg");
            if (message != null) {
                dispatchMessage(message);
            }
            // Bridge links are always consumed, even without a msg parameter, so the WebView never
            // tries to load them; any other link returns false and loads in this view.
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Injected after each finished load so every new page gets the bridge; nothing is injected
        // while the script cannot be read.
        String js = loadScript();
        if (js != null) {
            evaluate(js);
        }
    }

    /** 主页面加载失败（API 23+ 的新回调默认也会对主页面转到这里） */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (handler != null) {
            handler.onLoadError();
        }
    }
}
