/*
 * Shared base of the reading screen: onCreate sizes the screen and creates the shelf and bookmark
 * databases, the page model, the read manager and the status bar, while subclasses build the views
 * through setupReadViews and then call onReadViewsReady. That call applies the current day or
 * night theme to catalog, info bar and page, sets keep-screen-on from the preference, and
 * registers a receiver for battery and minute ticks. onPause unregisters it, so it stays off until
 * onReadViewsReady runs again. Themes are built on first use from drawable names and cached in
 * fields.
 */
package com.beldarix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.db.EBookHelper;
import com.beldarix.read.BookCacheManager;
import com.beldarix.read.Document;
import com.beldarix.read.LeftRightPageBoard;
import com.beldarix.read.MultiTouchPointCollector;
import com.beldarix.read.PageFactory;
import com.beldarix.read.ReadChapter;
import com.beldarix.read.ReadManager;
import com.beldarix.read.ReadMenu;
import com.beldarix.read.ReadPanel;
import com.beldarix.read.ReadSettings;
import com.beldarix.read.ReadSlidingView;
import com.beldarix.read.ReadTheme;
import com.beldarix.read.ReadingBoard;
import com.beldarix.read.ReadingBookData;
import com.beldarix.read.StatusBar;
import com.beldarix.utils.MiscUtils;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读页面基类：持有阅读页的视图、页面模型、主题和书签/进度数据库，子类负责搭建视图和手势
 */
public abstract class ReadBaseActivity extends ReadRootActivity {

    public BookDesc bookDesc;                   // 当前书籍
    public BookCatalog currentCatalog;          // 打开的章节
    protected boolean firstLayout;              // onCreate/onNewIntent之后的第一次布局
    public PageFactory progressTracker;         // 页面模型(当前章节、页码、跳转)
    public ReadingBoard readingBoard;           // 阅读页
    public ReadPanel readPanel;                 // 头部和底部信息栏
    protected View readboardLayout;             // 阅读页外层
    protected ReadSlidingView slidingView;      // 目录+阅读页的滑动容器
    public ReadChapter readChapter;             // 目录和书签
    public ReadMenu readMenu;                   // 菜单
    /**
     * Both start as display metrics; onRootReady later replaces the height with the content view's
     * measured height.
     */
    public int screenWidth;
    public int screenHeight;
    protected LeftRightPageBoard pageBoard;     // 左右翻页模式的页面
    public LeftRightPageBoard pageView;         // 左右翻页模式当前绘制的页面
    protected int touchSlop;
    protected GestureDetector.OnGestureListener gestureListener;
    protected GestureDetector gestureDetector;
    protected MultiTouchPointCollector touchCollector;
    public EBookHelper bookcaseDb;              // 书架
    public BookCacheManager bookmarkDb;         // 书签和阅读进度

    private ReadManager readManager;
    private Document document;
    private StatusBar statusBar;
    private List<ReadTheme> themes;
    private ReadTheme nightTheme;
    /**
     * Guards register and unregister so the receiver is never registered twice or unregistered
     * while not registered.
     */
    private boolean infoReceiverRegistered;

    /**
     * 电量变化更新电池，每分钟刷新一次时间
     */
    private BroadcastReceiver infoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Battery broadcasts carry level and scale; anything else reaching this filter is the
            // minute tick.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (readPanel != null) {
                    // Percent is level*100/scale, e.g. level 45 of scale 50 gives 90; a scale of 0
                    // would divide by zero, so the raw level is shown instead.
                    readPanel.setBatteryLevel(scale > 0 ? level * 100 / scale : level);
                }
            } else {
                getStatusBar().refresh();
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.screenWidth = getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = getResources().getDisplayMetrics().heightPixels;
        this.bookcaseDb = new EBookHelper(this);
        this.bookmarkDb = new BookCacheManager(this);
        // These casts require the concrete activity to be a ReadActivity; any other subclass fails
        // here with ClassCastException.
        this.progressTracker = new PageFactory((ReadActivity) this);
        this.readManager = new ReadManager((ReadActivity) this);
        this.statusBar = new StatusBar(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only unregisters what onReadViewsReady registered, since unregistering an unknown
        // receiver throws IllegalArgumentException.
        if (infoReceiverRegistered) {
            unregisterReceiver(infoReceiver);
            infoReceiverRegistered = false;
        }
    }

    /**
     * 搭建阅读页的视图
     */
    protected abstract void setupReadViews();

    /**
     * 按阅读记录刷新阅读页
     */
    protected abstract void refreshReadView();

    /**
     * 视图搭建完成：应用当前主题，开始接收电量和时间，根视图布局后再取一次尺寸
     */
    public void onReadViewsReady() {
        // setupReadViews has to assign readChapter, readPanel and readingBoard before this runs,
        // or these calls throw NullPointerException.
        ReadTheme theme = getCurrentTheme();
        getCatalogView().applyTheme(theme);
        getInfoBar().applyTheme(theme);
        getReadView().applyTheme(theme, true);
        // 设置页的“阅读时屏幕常亮”(screenStatus)
        if (SharedPreferencesUtils.getScreenStatus(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Battery is a sticky broadcast, so registering delivers the last known level at once;
        // ACTION_TIME_TICK reaches only receivers registered in code, as here.
        if (!infoReceiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_TICK);
            registerReceiver(infoReceiver, filter);
            infoReceiverRegistered = true;
        }

        final View root = findViewById(android.R.id.content);
        // post runs onRootReady later on the UI thread, after the pending layout, when getHeight
        // can report the real size.
        root.post(new Runnable() {
            @Override
            public void run() {
                onRootReady();
            }
        });
    }

    /**
     * 根视图布局完成：点击翻页的区域按窗口实际高度计算
     */
    protected void onRootReady() {
        View root = findViewById(android.R.id.content);
        // A height of 0 means layout has not happened yet, and the display height from onCreate is
        // kept.
        if (root != null && root.getHeight() > 0) {
            this.screenHeight = root.getHeight();
        }
    }

    /**
     * 关闭阅读页
     */
    public void closeReading() {
        finish();
    }

    /**
     * 按设置全屏或显示状态栏
     *
     * @param showStatusBar true时无论设置如何都显示状态栏
     */
    public void applyFullScreen(boolean showStatusBar) {
        // showStatusBar wins over the setting: with the setting on, false hides the bar and true
        // shows it; with the setting off the bar always shows.
        boolean fullScreen = EbookApplication.Cookies.getUserSettings().isReadScreenFull() && !showStatusBar;
        MiscUtils.setStatusBarVisible(!fullScreen, this);
    }

    /**
     * 显示或隐藏加载中
     */
    public void showLoading(boolean show) {
        // Resolved by name at runtime; a layout without read_loading makes this do nothing.
        View loading = findViewById(ResourceUtil.getIdResId(this, "read_loading"));
        if (loading != null) {
            loading.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public BookDesc getBook() {
        return bookDesc;
    }

    public ReadingBookData getReadingBook() {
        // Returns the process-wide singleton that BookCacheManager also reads catalogs from.
        return ReadingBookData.getInstance();
    }

    public ReadingBoard getReadView() {
        return readingBoard;
    }

    public ReadChapter getCatalogView() {
        return readChapter;
    }

    public ReadPanel getInfoBar() {
        return readPanel;
    }

    public PageFactory getPageFactory() {
        return progressTracker;
    }

    public ReadManager getReadManager() {
        return readManager;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * 白天主题：0羊皮纸 1灰 2绿 3蓝 4紫
     */
    public List<ReadTheme> getThemes() {
        // Built once and cached; the list order is the index stored in ReadSettings, so reordering
        // changes which theme a saved index picks.
        if (themes == null) {
            themes = new ArrayList<ReadTheme>();
            // buildTheme derives drawables from the names, e.g. sheep gives read_theme_bg_sheep
            // and the day palette gives read_battery_day, read_arrow_day and so on.
            themes.add(buildTheme("sheep", 0xFF3B2F20, "day"));
            themes.add(buildTheme("gray", 0xFF333333, "day"));
            themes.add(buildTheme("green", 0xFF233F26, "day"));
            themes.add(buildTheme("blue", 0xFF1E3246, "day"));
            themes.add(buildTheme("purple", 0xFF45273C, "day"));
        }
        return themes;
    }

    /**
     * 当前主题：夜间模式用夜间主题，否则用设置中选中的白天主题
     */
    public ReadTheme getCurrentTheme() {
        ReadSettings settings = EbookApplication.Cookies.getReadSettings();
        // The saved index must be 0 to 4; any other value throws IndexOutOfBoundsException from
        // get.
        return settings.isNightMode() ? getNightTheme() : getThemes().get(settings.getThemeIndex());
    }

    /**
     * 夜间主题
     */
    public ReadTheme getNightTheme() {
        if (nightTheme == null) {
            nightTheme = buildTheme("night", 0xFF7A7A7A, "night");
        }
        return nightTheme;
    }

    /**
     * Both colour slots receive textColor and the first argument is 0; the four palette drawables
     * depend only on the palette, so day themes differ only in background and text colour.
     */
    private ReadTheme buildTheme(String name, int textColor, String palette) {
        return new ReadTheme(0,
                ResourceUtil.getDrawableId(this, "read_theme_bg_" + name),
                textColor, textColor,
                ResourceUtil.getDrawableId(this, "read_battery_" + palette),
                ResourceUtil.getDrawableId(this, "read_arrow_" + palette),
                ResourceUtil.getDrawableId(this, "read_divider_" + palette),
                ResourceUtil.getDrawableId(this, "read_round_" + palette));
    }

    /**
     * 是否正在显示广告条
     */
    public boolean isAdShowing() {
        View adLayout = findViewById(ResourceUtil.getIdResId(this, "adLayout"));
        // Null when the layout has no adLayout; only VISIBLE counts, so INVISIBLE and GONE both
        // read as not showing.
        return adLayout != null && adLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 从左侧滑入显示
     */
    public void slideInLeftAnimation(View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(this, ResourceUtil.getAnimId(this, "slide_in_left")));
    }

    /**
     * 向左滑出隐藏
     */
    public void slideOutLeftAnimation(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(this, ResourceUtil.getAnimId(this, "slide_out_left")));
        view.setVisibility(View.GONE);
    }

    /**
     * 加入书架的对话框结束后关闭阅读页
     */
    public void onAddBookCaseDone() {
        // Goes through closeReading, so overriding closeReading also changes this path.
        closeReading();
    }
}
