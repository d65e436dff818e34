/*
 * Shows a web page with a JavaScript bridge and loads search results into it for a typed keyword.
 * initViews binds the views, and initData then loads the stored index URL, installs the bridge
 * client and attaches listeners. A search from the button or the keyboard goes through
 * performSearch, which records the keyword in an in-memory history and loads a results URL built
 * from a stored base address. Bridge messages can open a book's details or the login screen, and a
 * load error shows an error view that reloads the page when tapped.
 */
package com.beldarix.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.KeyBoard;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.Strings;
import com.beldarix.utils.Utils;
import com.beldarix.view.BookCityView;
import com.beldarix.view.LoadingWebView;
import com.beldarix.view.MyToast;
import com.beldarix.view.WVJBWebViewClient;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 搜索页
 */
public class SearchActivity extends BaseOtherActivity implements BookCityView.clickListener,
        WVJBWebViewClient.WVJBHandler {

    private ImageView backButton, searchButton;
    private EditText searchEdit;
    /**
     * Wraps a WebView together with loading and error views; getWebView exposes the inner view for
     * the bridge client and for reloads.
     */
    private LoadingWebView webView;

    @Override
    protected int getLayoutId() {
        return ResourceUtil.getLayoutId(this, "ebook_search");
    }

    @Override
    public void initData() {
        // initWebView and setupListeners use the views from bindViews, so initViews must have run
        // before this method.
        super.initData();
        initWebView();
        setupListeners();
    }

    @Override
    public void initViews() {
        super.initViews();
        bindViews();
    }

    private void bindViews() {
        backButton = (ImageView) findViewById(ResourceUtil.getIdResId(this, "back"));
        searchButton = (ImageView) findViewById(ResourceUtil.getIdResId(this, "iv_search"));
        searchEdit = (EditText) findViewById(ResourceUtil.getIdResId(this, "edit"));
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        // Focus is requested so the keyboard shown in setupListeners types into the search box
        // immediately.
        searchEdit.requestFocus();

        webView = (LoadingWebView) findViewById(ResourceUtil.getIdResId(this, "webview"));
    }

    /**
     * 执行查询,显示搜索结果
     */
    private void performSearch() {
        String keyword = searchEdit.getText().toString();
        // Only a truly empty string is rejected; a keyword of spaces passes and is searched.
        if (keyword.length() == 0) {
            MyToast.showToast(activity, "请输入搜索的内容");
        } else {
            // New keywords go to the front and repeats keep their old place, so searching "a",
            // "b", then "a" leaves the history as ["b", "a"].
            if (!searchHistory.contains(keyword)) {
                searchHistory.add(0, keyword);
            }

            // The keyword is URL-encoded with the platform default charset before being appended,
            // so "java book" becomes "?s=java+book" after the stored base address.
            String url = SharedPreferencesUtils.getGet(activity) + "?s=" + URLEncoder.encode(keyword);
            webView.loadPage(url);

            KeyBoard.hideKeyboard(activity);

            StatisticUtil.sendEvent(activity, StatisticUtil.searchBook, keyword);
        }
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(searchEdit, activity);
                finish();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        Utils.showKeyboard(searchEdit);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {

                boolean handled = false;
                // The keyboard's search, done and send actions and an Enter key-down all trigger a
                // search; returning true consumes the event so the editor does nothing further
                // with it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
                        && KeyEvent.ACTION_DOWN == event.getAction())) {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });

    }

    private void initWebView() {
        webView.setProgressStyle(LoadingWebView.STYLE_SPINNER);
        // The page shown before any search is the index URL kept in preferences.
        String url = SharedPreferencesUtils.getIndex(activity);
        webView.loadUrl(url);
        // The bridge client wraps the inner WebView with this activity as its message handler, and
        // enableBridge is called before the client is installed.
        WVJBWebViewClient client = new WVJBWebViewClient(webView.getWebView(), this);
        client.enableBridge();
        webView.setWebViewClient(client);
    }

    @Override
    public void onActionClicked(String action) {
    }

    @Override
    public void request(Object data, WVJBWebViewClient.WVJBResponseCallback jsCallback) {
        try {
            // Messages are JSON with an "act" field; "info" also needs aname, url and self, and
            // opens the details screen only when self is "0", though currentUrl is updated in
            // every case.
            JSONObject rsp = new JSONObject(data.toString());
            String act = rsp.getString("act");

            if (act.equals("info")) {
                String aname = Strings.decode(rsp.getString("aname"));
                currentUrl = rsp.getString("url");
                String self = rsp.getString("self");
                if (self.equals("0")) {
                    Intent intent = new Intent(activity, BookDetailsActivity.class);
                    intent.putExtra("aname", aname);
                    intent.putExtra("url", currentUrl);
                    startActivity(intent);
                }
            } else if (act.equals("login")) {
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("type", "EBookCity");
                // The login screen is started for a result with request code 1 and the tag
                // "EBookCity".
                startActivityForResult(intent, 1);
                activity.overridePendingTransition(ResourceUtil.getAnimId(this, "right_left_in"), ResourceUtil.getAnimId(this, "right_left_out"));
            }
        } catch (Exception e) {
            // Malformed JSON or a missing key is reported as a statistics event, not thrown, so a
            // bad message cannot end the activity.
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "MyWebViewClient的监听:" + e.getMessage());
        }
        // Reached after both success and failure, so the page always receives a reply.
        jsCallback.callback("Response for message from ObjC!");
    }

    private String currentUrl;
    /**
     * Held in memory only, newest first, and gone when the activity is destroyed.
     */
    private ArrayList<String> searchHistory = new ArrayList<String>();

    @Override
    public void onLoadError() {
        webView.showError();
        RelativeLayout webErrorRootLayout = (RelativeLayout) webView.findViewById(ResourceUtil.getIdResId(this, "web_error"));
        // The listener is attached each time an error occurs, and a tap shows the loading view and
        // reloads the current page unless it is a fast repeat tap.
        webErrorRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DoubleClick.isFastDoubleClick()) {
                    webView.showLoading();
                    webView.getWebView().reload();
                }
            }
        });
    }
}
