/*
 * Wraps a WebView from the "loading_webview" layout with a progress bar, a loading spinner layout
 * and an error layout with a reload button. initViews enables JavaScript and DOM storage, installs
 * a WebChromeClient that drives whichever indicator progressStyle selects, and sends any download
 * link to an external activity. bindListeners wires the reload button, which shows the spinner and
 * reloads one second later. showLoading and showError are public so callers can switch the loading
 * and error layouts themselves.
 */
package com.beldarix.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.ResourceUtil;

/**
 * 封装好的能够显示加载动画的WebView组件
 */
public class LoadingWebView extends RelativeLayout {
    private Context context;
    private RelativeLayout errorLayout;
    private Button reloadButton;
    private WebView webView = null;
    private ProgressBar progressBar = null;
    private LinearLayout loadingBar = null;
    /**
     * Starts at 0, which matches neither style, so until setProgressStyle is called the chrome
     * client leaves both indicators untouched.
     */
    public int progressStyle = 0;
    public static int STYLE_SPINNER = 1;
    public static int STYLE_PROGRESS = 2;

    public LoadingWebView(Context context) {
        super(context);
        this.context = context;
        initViews();
        bindListeners();
    }

    public LoadingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        bindListeners();
    }

    public LoadingWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
        bindListeners();
    }
    
    private void initViews() {
        LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "loading_webview"), this);
        loadingBar = findViewById(ResourceUtil.getIdResId(context, "loading_bar"));
        progressBar = findViewById(ResourceUtil.getIdResId(context, "my_profile_tracker"));
        // The range 0 to 100 matches the newProgress values the chrome client passes in, so a page
        // at 40 fills the bar to 40 of 100.
        progressBar.setMax(100);
        progressBar.setProgress(0);

        errorLayout = findViewById(ResourceUtil.getIdResId(context, "web_error"));
        reloadButton = findViewById(ResourceUtil.getIdResId(context, "bt_reload"));

        webView = findViewById(ResourceUtil.getIdResId(context, "loading_webview"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This setting exists only from API 21; older versions keep their default. A secure
            // page gets no scripts or frames over plain http.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // In progress style the bar hides as soon as loading reaches 100; in spinner style
                // the spinner hides one second later, and any later value below 100 shows it
                // again.
                if (newProgress == 100) {
                    if (progressStyle == STYLE_PROGRESS) {
                        progressBar.setVisibility(GONE);
                    } else if (progressStyle == STYLE_SPINNER) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadingBar.setVisibility(GONE);
                            }
                        }, 1000);
                    }
                } else {
                    if (progressStyle == STYLE_PROGRESS) {
                        progressBar.setVisibility(VISIBLE);
                        progressBar.setProgress(newProgress);
                    } else if (progressStyle == STYLE_SPINNER) {
                        loadingBar.setVisibility(VISIBLE);
                    }
                }
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The URL is handed as an ACTION_VIEW intent to whatever activity handles it.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        });
    }

    private void bindListeners() {
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //启用双击过滤
                if (!DoubleClick.isFastDoubleClick()) {
                    showLoading();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reloads after the delay, so the spinner is already on screen when
                            // the page starts over; the spinner is hidden again only by the chrome
                            // client, and only in spinner style.
                            getWebView().reload();
                        }
                    }, 1000);
                }
            }
        });
    }

    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Only the inner WebView's clickable state changes; this layout's own state is not
        // touched.
        webView.setClickable(clickable);
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        webView.setWebViewClient(webViewClient);
    }

    public void loadUrl(String URL) {
        webView.loadUrl(URL);
    }
    /**
     * Same as loadUrl: both pass the URL straight to the WebView.
     */
    public void loadPage(String URL){
        webView.loadUrl(URL);
    }

    public WebView getWebView() {
        return webView;
    }

    public void showLoading() {
        // Hides the error layout and shows the spinner whatever progressStyle is.
        errorLayout.setVisibility(GONE);
        loadingBar.setVisibility(VISIBLE);
    }

    public void showError() {
        // Only shows the error layout; the spinner and the progress bar keep whatever state they
        // had.
        errorLayout.setVisibility(VISIBLE);
    }
}
