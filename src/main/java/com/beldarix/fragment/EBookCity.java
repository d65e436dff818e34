/*
 * Builds a tabbed book-store screen: a row of title tabs over a ViewPager whose pages are bridged
 * web views, one per menu entry. The menu list comes from preferences cached under menuType, or
 * from the network when that cache is empty, and is saved back once fetched. setupTabs sizes the
 * tabs and indicator to an equal share of the screen width, builds the tab views, then posts
 * setupWebViews to run on a later turn of the main message queue. Tab clicks, page swipes and
 * bridge messages all update the shared currentIndex, scrollOffset and needReload fields, which
 * decide which page loads and where the indicator slides.
 */
package com.beldarix.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.activity.BookDetailsActivity;
import com.beldarix.activity.BookTypeDetailsActivity;
import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.SearchActivity;
import com.beldarix.adapter.BookCityWebAdapter;
import com.beldarix.bean.TopMenu;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpManager;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.StringUtil;
import com.beldarix.utils.Strings;
import com.beldarix.view.BookCityView;
import com.beldarix.view.LoadingWebView;
import com.beldarix.view.WVJBWebViewClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class EBookCity extends Fragment implements BookCityView.clickListener,WVJBWebViewClient.WVJBHandler {
    private View rootView;
    private EBookActivity activity;
    private LinearLayout tabContainer;
    private TextView indicator;
    private TextView bottomLine;
    /**
     * A new animation is built for each slide, so each one starts from the offset recorded in
     * scrollOffset.
     */
    private TranslateAnimation indicatorAnimation;
    private int screenWidth;
    /**
     * Pixel x-offset where the indicator was last left; it is the start point of the next
     * TranslateAnimation, because setFillAfter keeps the indicator drawn there without moving its
     * layout position.
     */
    private int scrollOffset = 0;
    /**
     * Width of one tab: screen width divided by the menu count, e.g. 1080 px over 4 menus gives
     * 270 px. It stays 0 until setupTabs runs.
     */
    public int tabWidth = 0;
    /**
     * tabViews and webViews are filled in topMenus order, so one index addresses the same menu,
     * tab and page.
     */
    private ArrayList<TextView> tabViews;
    private ArrayList<LoadingWebView> webViews;
    ArrayList<TopMenu> topMenus;
    private BookCityWebAdapter pagerAdapter;
    /**
     * Set by a redirectMenu bridge message; the next non-first page that is selected reloads even
     * if it already has a URL, and the flag is then cleared.
     */
    private boolean needReload;
    private String url;
    /**
     * Stays -1 until the web views are built; after that it is the page index that the bridge
     * handlers and onLoadError act on.
     */
    private int currentIndex = -1;
    private HttpManager httpManager;
    private ImageView searchButton;
    private ImageView menuButton;
    private ViewPager viewPager;
    private RelativeLayout errorLayout;
    /**
     * Key for both the preferences cache and the menu request; the value "MENU_TYPE" also selects
     * BookDetailsActivity in request. It must be set before onCreateView, because initData reads
     * it there.
     */
    private String menuType = "MENU_TYPE";
    public void setMenuType(String menuType){
        this.menuType=menuType;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The host is cast to EBookActivity, so this fragment works only inside that activity;
    	// initViews must run before initData, which uses the views it finds.
    	activity = (EBookActivity)getActivity();
        rootView = inflater.inflate(ResourceUtil.getLayoutId(activity,"ebook_city"), container,false);
        initViews();
        initData();
        return rootView;
    }
    public void initViews(){
        tabContainer = (LinearLayout) rootView.findViewById(ResourceUtil.getIdResId(activity, "group"));
        indicator = (TextView)rootView.findViewById(ResourceUtil.getIdResId(activity,"tran_line"));
        bottomLine = (TextView)rootView.findViewById(ResourceUtil.getIdResId(activity,"line"));
        searchButton = (ImageView)rootView.findViewById(ResourceUtil.getIdResId(activity,"top_search"));
        menuButton = (ImageView)rootView.findViewById(ResourceUtil.getIdResId(activity,"top_menu"));
        viewPager = (ViewPager)rootView.findViewById(ResourceUtil.getIdResId(activity,"pager"));
        errorLayout = (RelativeLayout)rootView.findViewById(ResourceUtil.getIdResId(activity,"web_error"));
    }
    public void initData(){
        httpManager=new HttpManager(rootView.getContext());
        tabViews = new ArrayList<TextView>();
        webViews = new ArrayList<LoadingWebView>();
        // A non-empty cache builds the tabs at once; a missing or empty cache falls back to a
        // network load that builds them when the callback arrives.
        topMenus= SharedPreferencesUtils.loadMenus(rootView.getContext(),menuType);
        if(topMenus!=null&&topMenus.size()>0){
            setupTabs();
        }else{
            loadTopMenu();
        }
        // Consumes every touch on the error overlay so none reaches the pager beneath; ACTION_UP
        // is turned into a click so the retry listener still fires.
        errorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    v.performClick();
                return true;
            }
        });
        setListeners();
    }
    private void setupTabs(){
        // Recomputed on each call, so a later menu reload re-divides the width by the new count.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // This guard keeps the division below from running with a zero count.
        if(topMenus.size()>0) {
            tabWidth = screenWidth / topMenus.size();
            tabContainer.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);
            indicator.setWidth(tabWidth);
            createTabViews();
            // Each run of setupWebViews replaces the pages and the adapter.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    setupWebViews();
                }
            });
        }
    }
    private void setupWebViews(){
        webViews.clear();
        for(int i=0;i<topMenus.size();i++){
            LoadingWebView webView = new LoadingWebView(activity);
            // Only the first page gets a URL here; the other pages stay blank, with getUrl() null,
            // until they are selected, which is what the tab and page handlers test for.
            if(i==0){
                currentIndex=0;
                webView.loadUrl(topMenus.get(currentIndex).getUrl());
            }
            webView.setProgressStyle(LoadingWebView.STYLE_SPINNER);
            WVJBWebViewClient client = new WVJBWebViewClient(webView.getWebView(), this);
            client.enableBridge();
            webView.setWebViewClient(client);
            webViews.add(i, webView);
        }
        pagerAdapter = new BookCityWebAdapter(webViews);
        viewPager.setAdapter(pagerAdapter);
        currentIndex = 0;
        viewPager.setCurrentItem(currentIndex);
        // Keeps every page attached, so a web view is not destroyed and reloaded when it is swiped
        // off screen.
        viewPager.setOffscreenPageLimit(webViews.size());
        menuButton.setVisibility(View.VISIBLE);
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the activity's returnToHome is set, showing this fragment again jumps back to the
        // first tab.
        if(!hidden && activity.returnToHome){
            showFirstPage();
        }
    }
    private void loadTopMenu(){
        // The callback replaces topMenus and rebuilds the tabs and pages; a null or empty result
        // shows the error overlay instead, and a click on it repeats this request.
        httpManager.loadTopMenu(new HttpListener.getBookCityTopMenuListener() {
            @Override
            public void onResult(ArrayList<TopMenu> topMenu) {
                if(topMenu!=null&&topMenu.size()>0){
                    SharedPreferencesUtils.saveMenus(rootView.getContext(), topMenu,menuType);
                    topMenus = topMenu;
                    errorLayout.setVisibility(View.GONE);
                    // setupTabs() already schedules the web view setup
                    setupTabs();
                }else{
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        },menuType);
    }
	public void showFirstPage(){
        // Does nothing before the web views exist; the first menu URL is loaded only if the first
        // page has never loaded, so a page already showing keeps its state.
        if(webViews.size()>0) {
            if (webViews.get(0).getWebView().getUrl() == null) {
                webViews.get(0).showLoading();
                webViews.get(0).getWebView().loadUrl(topMenus.get(0).getUrl());
            }
            viewPager.setCurrentItem(0);
        }
	}
    private void setListeners(){
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity,SearchActivity.class);
                startActivity(i);
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFirstPage();
            }
        });
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!DoubleClick.isFastDoubleClick())
                    loadTopMenu();
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // The indicator slides from the last offset to tabWidth * position, e.g. from 0 to
                // 540 px when page 2 is selected with 270 px tabs.
                indicatorAnimation = new TranslateAnimation(scrollOffset, tabWidth * position, 0, 0);
                indicatorAnimation.setDuration(250);
                indicatorAnimation.setFillAfter(true);
                indicator.startAnimation(indicatorAnimation);
                scrollOffset = tabWidth * position;
                highlightTab(position);
                currentIndex = position;
                try{
                    // The first page is reloaded only when its URL no longer starts with its menu
                    // URL; other pages load lazily, with the saved token appended as a query
                    // parameter, on their first visit or after a redirectMenu.
                    if (currentIndex == 0) {
                        String currentUrl = webViews.get(0).getWebView().getUrl();
                        if (!currentUrl.startsWith(topMenus.get(currentIndex).getUrl()))
                            webViews.get(0).getWebView().loadUrl(topMenus.get(currentIndex).getUrl());
                    } else {
                        if (webViews.get(currentIndex).getWebView().getUrl() == null || needReload) {
                            needReload = false;
                            webViews.get(currentIndex).showLoading();
                            String token = SharedPreferencesUtils.getToken(activity);
                            webViews.get(currentIndex).getWebView().loadUrl(topMenus.get(currentIndex).getUrl() + "?token=" + token);
                        }
                    }
                }catch (Exception e){
                    // Exceptions raised while switching pages are reported as a crash statistics
                    // event and are not rethrown.
                    StatisticUtil.sendEvent(activity,StatisticUtil.catchCrash,"书城页面滑动："+e.getMessage());
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
    private void createTabViews() {
        // Every tab shares one layout params object of width tabWidth, which matches the indicator
        // width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        tabViews.clear();
        tabContainer.removeAllViews();
        for(int i=0;i<topMenus.size();i++){
            final TextView textView = new TextView(activity);
            textView.setText(topMenus.get(i).getTitle());
            textView.setTextSize(16f);
            // The first tab starts red because the pager starts on page 0.
            if(i==0)
                textView.setTextColor(getResources().getColor(ResourceUtil.getColorId(activity, "red")));
            else
            	textView.setTextColor(getResources().getColor(ResourceUtil.getColorId(activity, "black")));
            textView.setGravity(Gravity.CENTER);
            // The tag holds the tab's index, which the click listener reads back.
            textView.setTag(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Applies the same load rules as onPageSelected before switching; when the
                        // page changes, setCurrentItem also triggers onPageSelected, which then
                        // finds the page loaded and needReload cleared.
                        currentIndex = (Integer)v.getTag();
                        if (currentIndex == 0){
                            String currentUrl = webViews.get(0).getWebView().getUrl();
                            if (!currentUrl.startsWith(topMenus.get(currentIndex).getUrl()))
                                webViews.get(0).getWebView().loadUrl(topMenus.get(currentIndex).getUrl());
                        }else{
                            if(webViews.get(currentIndex).getWebView().getUrl() == null||needReload){
                                needReload = false;
                                webViews.get(currentIndex).showLoading();
                                String token = SharedPreferencesUtils.getToken(activity);
                                webViews.get(currentIndex).getWebView().loadUrl(topMenus.get(currentIndex).getUrl()+"?token="+token);
                            }
                        }
                        viewPager.setCurrentItem(currentIndex);
                    }catch(Exception e){
                        StatisticUtil.sendEvent(activity,StatisticUtil.catchCrash,"书城动态添加头部菜单:"+e.getMessage());
                    }
                }
            });
            tabViews.add(textView);
            tabContainer.addView(textView, layoutParams);
        }
    }
    public void highlightTab(int position){
        // Recolors every tab; a position outside 0 to size-1 leaves all of them black.
        for(int i=0;i<topMenus.size();i++){
            if(i==position){
                tabViews.get(i).setTextColor(getResources().getColor(ResourceUtil.getColorId(activity,"red")));
            }else{
                tabViews.get(i).setTextColor(getResources().getColor(ResourceUtil.getColorId(activity,"black")));
            }
        }
    }
    @Override
    public void onActionClicked(String url) {
    }
    // Handles messages sent from the page through the JavaScript bridge
	@Override
	public void request(final Object data,final WVJBWebViewClient.WVJBResponseCallback responseCallback) {
		// The payload is parsed as JSON with an act field. "info" opens a book: links off the app
		// host go to an external viewer, and self "0" opens BookDetailsActivity for the default
		// menu type, or BookTypeDetailsActivity for other types only while tab 0 or 1 is current.
		// "redirectMenu" moves the highlight and indicator to the given index and sets needReload
		// without changing the pager page.
		try{
			JSONObject jsonObject = new JSONObject(data.toString());
			String act=jsonObject.getString("act");
			if (act.equals("info")) {
				String bookName = Strings.decode(jsonObject.getString("aname"));
				url = jsonObject.getString("url");
				String self = jsonObject.getString("self");
                // Returning here also skips the response callback at the end of the method.
                if(openExternalLink(url)||StringUtil.isEmpty(url))
                    return;
				if(self.equals("0")&&"MENU_TYPE".equals(menuType)){
					Intent intent=new Intent(activity,BookDetailsActivity.class);
					intent.putExtra("aname",bookName);
					intent.putExtra("url",url);
					startActivity(intent);
				}else if(self.equals("0")&&!"MENU_TYPE".equals(menuType)) {
                    if(currentIndex == 0||currentIndex==1) {
                        Intent intent = new Intent(activity, BookTypeDetailsActivity.class);
                        intent.putExtra("aname", bookName);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                } 
			}else if(act.equals("redirectMenu")) {
                needReload=true;
                String index=jsonObject.getString("index");
                highlightTab(Integer.valueOf(index));
                // A 50 ms slide, shorter than the 250 ms one used for swipes.
                indicatorAnimation = new TranslateAnimation(scrollOffset, Integer.valueOf(index)*tabWidth, 0, 0);
                indicatorAnimation.setDuration(50);
                indicatorAnimation.setFillAfter(true);
                indicator.startAnimation(indicatorAnimation);
                scrollOffset = Integer.valueOf(index)*tabWidth;
                currentIndex=Integer.valueOf(index);
            }
		}catch(Exception e){
            // Malformed JSON or a missing key lands here, and the callback below is still sent.
            StatisticUtil.sendEvent(activity,StatisticUtil.catchCrash,"WVJBWebViewClient的监听:"+e.getMessage());
		}
		// A fixed acknowledgement text goes back to the page for each message that is not ended by
		// the early return above.
		responseCallback.callback("Response for message from ObjC!");
	}

    // Opens links outside the app's own host in an external viewer
    private boolean openExternalLink(String url){
        // Returns true only when it has started ACTION_VIEW; an empty URL or an app-host URL
        // returns false and is left to the caller.
        if(!StringUtil.isEmpty(url)) {
            if (!isAppHost(url)){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    private boolean isAppHost(String url){
        String appHost = "app.bookcity.example";
        String host = Uri.parse(url).getHost();
        if (host == null)
            return false;
        host = host.toLowerCase(Locale.US);
        return host.equals(appHost) || host.endsWith("." + appHost);
    }
	@Override
	public void onLoadError() {
		// The error is shown on the page at currentIndex, and its error view retries that page
		// with reload.
		final LoadingWebView loadingView = webViews.get(currentIndex);
		loadingView.showError();
		loadingView.findViewById(ResourceUtil.getIdResId(activity, "web_error")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(!DoubleClick.isFastDoubleClick()) {
                    loadingView.showLoading();
                    loadingView.getWebView().reload();
                }
			}
		});
	}
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static callback is cleared first, then each web view is destroyed; a failure on one
        // view is printed and the loop goes on.
        releaseWebViewCallback();
        for(int i=0;i<webViews.size();i++){
            try {
                WebView mWebView = webViews.get(i).getWebView();
                if(mWebView!=null) {
                    // Child views are removed before destroy so none stays attached to a destroyed
                    // WebView.
                    mWebView.removeAllViews();
                    mWebView.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    // Clears the static WebView config callback through reflection so the WebView is not kept alive
    public void releaseWebViewCallback() {
        // Before Jelly Bean the field is reached through WebView's internal core and frame fields;
        // later releases look up BrowserFrame by class name. Any field that is not found only
        // prints a stack trace.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Field field = WebView.class.getDeclaredField("mWebViewCore");
                field = field.getType().getDeclaredField("mBrowserFrame");
                field = field.getType().getDeclaredField("sConfigCallback");
                field.setAccessible(true);
                field.set(null, null);

            } catch (Exception e) {
                e.printStackTrace();

            }

        } else {
            try {
                Field sConfigCallback = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
                if (sConfigCallback != null) {
                    sConfigCallback.setAccessible(true);
                    sConfigCallback.set(null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
