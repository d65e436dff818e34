/*
 * Wraps a LoadingWebView under a title bar with back and home buttons, inflated from the
 * "webview_city" layout by resource name. Each button writes "back" or "home" into clickedAction,
 * and notifyClick then passes it to the clickListener registered with setInterface, if there is
 * one. The web methods forward straight to the inner LoadingWebView, so the views found in
 * initViews must exist before any of them is called; every constructor ensures this by running
 * initViews before bindListeners.
 */
package com.beldarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.utils.ResourceUtil;

public class BookCityView extends RelativeLayout {
    private Context context;
    private clickListener listener;//接口
    private String clickedAction;

    private LoadingWebView webView = null;
    private ImageView backButton, homeButton;
    public TextView titleView;

    /**
     * Same values as LoadingWebView's constants; setProgressStyle passes the number through
     * unchanged and the inner view compares it against its own fields.
     */
    public static int STYLE_SPINNER = 1;
    public static int STYLE_PROGRESS = 2;

    public BookCityView(Context context) {
        super(context);
        this.context = context;
        initViews();
        bindListeners();
    }

    public BookCityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        bindListeners();
    }

    public BookCityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
        bindListeners();
    }

    public void setInterface(clickListener clickListener) {
        this.listener = clickListener;
    }

    //定义接口
    public interface clickListener {
        /**
         * 返回页面里具体ID标记，判断是那个按钮被点击了
         */
        void onActionClicked(String action);
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "webview_city"), this);
        titleView = findViewById(ResourceUtil.getIdResId(context, "topName"));

        backButton = findViewById(ResourceUtil.getIdResId(context, "back"));
        homeButton = findViewById(ResourceUtil.getIdResId(context, "home"));

        webView = findViewById(ResourceUtil.getIdResId(context, "webview"));
    }

    private void bindListeners() {
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action is stored in the field first because notifyClick reads it from there
                // rather than taking a parameter.
                clickedAction = "back";
                notifyClick();
            }
        });
        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickedAction = "home";
                notifyClick();
            }
        });
    }

    private void notifyClick() {
        // With no listener set, clicks are dropped silently.
        if (listener != null)
            listener.onActionClicked(clickedAction);
    }

    /**
     * 设置加载进度条的样式类型
     */
    public void setProgressStyle(int progressStyle) {
        webView.setProgressStyle(progressStyle);
    }

    @Override
    public void setClickable(boolean clickable) {
        // Only the inner web view changes; this layout's own clickable state and the two buttons
        // are left as they were.
        webView.setClickable(clickable);
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        webView.setWebViewClient(webViewClient);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public WebView getWebView() {
        // Returns the android WebView inside the LoadingWebView, not the wrapper.
        return webView.getWebView();
    }
}
