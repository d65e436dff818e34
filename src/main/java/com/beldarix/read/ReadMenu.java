/*
 * Runs the pop-up menu of the reading screen. It finds the menu's views in the host ReadActivity,
 * loads the saved reading settings into them, and sends each click, touch and seek-bar event to
 * the activity's read view, catalog, bookmark store or the shared settings in
 * EbookApplication.Cookies. Panels and tabs open and close by changing view visibility, and
 * setTabSelected highlights the bottom tab strip. Two java.util.Timer instances run off the UI
 * thread and only post messages to Handlers: one turns pages during auto-reading, the other checks
 * every minute whether scheduled night mode applies. toggleMenu pauses auto-reading when the menu
 * opens and restarts it when the menu closes.
 */
package com.beldarix.read;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldarix.activity.BookDetailsActivity;
import com.beldarix.activity.MianZeActivity;
import com.beldarix.activity.OtherSourceActivity;
import com.beldarix.activity.ReadActivity;
import com.beldarix.activity.SettingActivity;
import com.beldarix.activity.SettingFontActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.MiscUtils;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.StringUtil;
import com.beldarix.utils.Strings;
import com.beldarix.utils.UIHelper;
import com.beldarix.utils.Utils;
import com.beldarix.view.TranscodingstatementDialog;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance handles every menu event: clicks, touches and seek-bar changes, plus the
 * other-source lookup callback and the statement dialog callbacks. Clicks are told apart by
 * comparing view ids that ResourceUtil resolves by name at runtime.
 */
public class ReadMenu implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, Document.GetOtherSourceSiteListener, TranscodingstatementDialog.DialogListener
{

    // 跳转设置页面
    private TextView fontSettingText;
    private TextView moreSettingText;

    private View menuLayout;         // 阅读器菜单主布局
    /**
     * Area outside the panels. Any touch on it clears the tab highlight and toggles the menu, as
     * handled in onTouch.
     */
    private View emptyArea;
    private View settingLayout;      // 设置布局
    private View flipLayout;         // 翻页方式
    private View moreLayout;         // 更多设置
    private View topLayout;          // 顶部
    private View bottomIndexLayout;  // 正常阅读模式底部布局
    private View autoLayout;         // 自动阅读模式底部布局
    /**
     * Visible while no settings panel is open. The display-settings and page-flip panels hide it
     * while they are open.
     */
    private View autoButtonLayout;
    private ImageView startButton;   // 启动自动阅读的按钮
    private ImageView pauseButton;   // 关闭自动阅读的按钮

    //自动阅读
    private ImageView autoImage1, autoImage2, autoImage3, autoImage4, autoImage5;
    private TextView autoText1, autoText2, autoText3, autoText4, autoText5;
    private TextView autoTimeIndexText;
    /**
     * autoTimeIcons and autoTimeTexts list the five speed options in the same order as the
     * intervals 5, 10, 15, 20 and 30 seconds. setAutoTimeSpeed highlights entries by matching view
     * ids, not by list position.
     */
    private List<ImageView> autoTimeIcons;
    private List<TextView> autoTimeTexts;

    /**
     * The order matches theme indexes 0 to 4 (sheep, gray, green, blue, purple), so applyTheme can
     * put the ring on icon i for theme i.
     */
    private List<ImageView> themeIcons; // 背景主题icon

    private ImageView nightIcon; // 夜间图标
    private TextView nightText;  // 夜间文字
    private Button nightSwitch;  // 夜间开关按钮

    private SeekBar brightnessSeekBar;    // 调节屏幕亮度滑动条
    private TextView systemBrightnessText;  // 系统亮度设置

    private ImageView markIcon;      // 书签按钮icon
    private TextView bookmarkPrompt; // 添加书签的提示
    private Runnable hidePromptTask; // 隐藏添加书签提示的任务

    private LinearLayout prereadLayout;  // 预览列表的layout
    public BookPreread bookPreread;      // 预读(离线下载)面板，退出时解绑

    private RadioButton newsPagerRadio;
    private RadioButton noAnimationRadio;

    /**
     * startAutoRead creates a new Timer on every call, and pause or stop cancels it. A cancelled
     * Timer cannot accept new tasks, so it is replaced rather than reused.
     */
    private Timer autoReadTimer;     // 自动阅读定时器
    /**
     * A Handler built with no Looper argument is bound to the thread that constructs ReadMenu, so
     * nextPage runs there and not on the timer thread. Message codes other than 1001 are ignored.
     */
    private Handler autoReadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            case 1001: // 自动翻一页
                activity.getReadView().nextPage();
                break;
            }
        }
    };

    /**
     * startAutoRead sets STAR. pauseAutoRead moves STAR to PAUSE. stopAutoRead moves STAR or PAUSE
     * to STOP. Closing the menu in PAUSE calls startAutoRead again.
     */
    private enum ReadMode
    {
        STAR, PAUSE, STOP
    }

    private ReadMode readMode = ReadMode.STOP; // 自动阅读器当前状态(开启、暂停、关闭)

    /**
     * The constructor casts the Activity it receives to this type, so passing any other Activity
     * throws ClassCastException.
     */
    private ReadActivity activity;

    /**
     * Leaves activity null and builds no views. The field initializers still create checkTimer,
     * but no task is scheduled on it.
     */
    public ReadMenu()
    {

    }

    /**
     * The order matters. preNextSwitch and chapterTypeError must exist before initViews and the
     * click handlers use them, and initReadSetting must run after initViews has found the views it
     * fills. initListeners comes after initReadSetting, so the seek-bar positions set during
     * restore cannot reach onProgressChanged.
     */
    public ReadMenu(Activity activity)
    {
        this.activity = (ReadActivity) activity;
        initPreNextSwitch();
        initChapterTypeError();
        initViews();
        initReadSetting();
        initListeners();
        initBookmarkPrompt();
        initStatementDialog();
    }

    private ReadSwitchPreNextChapter preNextSwitch;

    /**
     * The null check means a repeat call keeps the existing instance instead of replacing it.
     */
    private void initPreNextSwitch()
    {
        if (preNextSwitch == null)
            preNextSwitch = new ReadSwitchPreNextChapter(activity);
    }

    private ChapterTypeError chapterTypeError;

    private void initChapterTypeError()
    {
        if (chapterTypeError == null)
            chapterTypeError = new ChapterTypeError(activity);
    }

    /**
     * 转码声明对话框初始化
     */
    private void initStatementDialog()
    {
        // The listener is set on every call, whether or not the dialog was just created, so the
        // dialog's buttons reach onStatementClick and onViewPageClick.
        if (statementDialog == null)
            statementDialog = new TranscodingstatementDialog(activity);
        statementDialog.setDialogListener(this);
    }

    /**
     * 阅读器菜单控件初始化
     */
    private void initViews()
    {
        // prereadLayout must be assigned before initPreread runs, because initPreread reads its
        // child count.
        prereadLayout = (LinearLayout) activity.findViewById(ResourceUtil.getId(activity, "read_menu_preread"));
        initPreread();

        startButton = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_star"));
        pauseButton = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_pause"));

        markIcon = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "iv_mark"));
        moreLayout = activity.findViewById(ResourceUtil.getId(activity, "readmenu_more_layout"));
        bottomIndexLayout = activity.findViewById(ResourceUtil.getId(activity, "read_menu_bottom_index"));
        autoLayout = activity.findViewById(ResourceUtil.getId(activity, "layout_read_menu_auto"));
        topLayout = activity.findViewById(ResourceUtil.getId(activity, "layout_read_menu_top"));
        autoButtonLayout = activity.findViewById(ResourceUtil.getId(activity, "read_menu_auto_btn_layout"));
        menuLayout = activity.findViewById(ResourceUtil.getId(activity, "layout_read_menu"));
        emptyArea = activity.findViewById(ResourceUtil.getId(activity, "read_menu_empty"));
        settingLayout = activity.findViewById(ResourceUtil.getId(activity, "read_menu_set"));
        flipLayout = activity.findViewById(ResourceUtil.getId(activity, "rgp_switch_flip"));
        newsPagerRadio = (RadioButton) activity.findViewById(ResourceUtil.getId(activity, "rbtn_newspager"));
        newsPagerRadio.setOnClickListener(this);
        noAnimationRadio = (RadioButton) activity.findViewById(ResourceUtil.getId(activity, "rbtn_unanimation"));
        noAnimationRadio.setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "rbtn_serial")).setOnClickListener(this);
        brightnessSeekBar = (SeekBar) activity.findViewById(ResourceUtil.getId(activity, "subMenuProgressSeekbar"));
        nightIcon = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "iv_night"));
        nightText = (TextView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_night_tv"));
        nightSwitch = (Button) activity.findViewById(ResourceUtil.getId(activity, "read_menu_night_switch"));
        autoImage1 = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_auto_image1"));
        autoImage2 = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_auto_image2"));
        autoImage3 = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_auto_image3"));
        autoImage4 = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_auto_image4"));
        autoImage5 = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_auto_image5"));
        autoText1 = (TextView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_auto_text1"));
        autoText2 = (TextView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_auto_text2"));
        autoText3 = (TextView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_auto_text3"));
        autoText4 = (TextView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_auto_text4"));
        autoText5 = (TextView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_auto_text5"));
        autoTimeIndexText = (TextView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_auto_time_index"));
        systemBrightnessText = (TextView) activity.findViewById(ResourceUtil.getId(activity, "tvSystem"));
        systemBrightnessText.setOnClickListener(this);

        autoTimeIcons = new ArrayList<ImageView>();
        autoTimeIcons.add(autoImage1);
        autoTimeIcons.add(autoImage2);
        autoTimeIcons.add(autoImage3);
        autoTimeIcons.add(autoImage4);
        autoTimeIcons.add(autoImage5);

        autoTimeTexts = new ArrayList<TextView>();
        autoTimeTexts.add(autoText1);
        autoTimeTexts.add(autoText2);
        autoTimeTexts.add(autoText3);
        autoTimeTexts.add(autoText4);
        autoTimeTexts.add(autoText5);

        ImageView sheepIcon = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_theme_sheep_iv"));
        ImageView grayIcon = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_theme_gray_iv"));
        ImageView greenIcon = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_theme_green_iv"));
        ImageView blueIcon = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_theme_blue_iv"));
        ImageView purpleIcon = (ImageView) activity.findViewById(ResourceUtil.getId(activity, "read_menu_theme_purple_iv"));

        themeIcons = new ArrayList<ImageView>();
        themeIcons.add(sheepIcon);
        themeIcons.add(grayIcon);
        themeIcons.add(greenIcon);
        themeIcons.add(blueIcon);
        themeIcons.add(purpleIcon);

        fontSettingText = (TextView) activity.findViewById(ResourceUtil.getId(activity, "tv_font_setting"));
        fontSettingText.setOnClickListener(this);
        moreSettingText = (TextView) activity.findViewById(ResourceUtil.getId(activity, "tv_more_setting"));
        moreSettingText.setOnClickListener(this);

        topLayout.requestLayout();

        /* 自动阅读速度初始化 */
        if (5000 == EbookApplication.Cookies.getReadConfig().getAutoReadSpeed())
        {
            // Highlights the option for the saved auto-read interval. Only 5000, 10000, 15000,
            // 20000 and 30000 ms match an option; any other stored value leaves all five options
            // plain.
            setAutoTimeSpeed(5000, ResourceUtil.getId(activity, "read_menu_auto_image1"), ResourceUtil.getId(activity, "read_menu_auto_text1"));
        }
        else if (10000 == EbookApplication.Cookies.getReadConfig().getAutoReadSpeed())
        {
            setAutoTimeSpeed(10000, ResourceUtil.getId(activity, "read_menu_auto_image2"), ResourceUtil.getId(activity, "read_menu_auto_text2"));
        }
        else if (15000 == EbookApplication.Cookies.getReadConfig().getAutoReadSpeed())
        {
            setAutoTimeSpeed(15000, ResourceUtil.getId(activity, "read_menu_auto_image3"), ResourceUtil.getId(activity, "read_menu_auto_text3"));
        }
        else if (20000 == EbookApplication.Cookies.getReadConfig().getAutoReadSpeed())
        {
            setAutoTimeSpeed(20000, ResourceUtil.getId(activity, "read_menu_auto_image4"), ResourceUtil.getId(activity, "read_menu_auto_text4"));
        }
        else if (30000 == EbookApplication.Cookies.getReadConfig().getAutoReadSpeed())
        {
            setAutoTimeSpeed(30000, ResourceUtil.getId(activity, "read_menu_auto_image5"), ResourceUtil.getId(activity, "read_menu_auto_text5"));
        }

        // Integer division of milliseconds: 15000 / 1000 shows 15, and a stored 7500 would show 7.
        autoTimeIndexText.setText("当前翻页速度  " + EbookApplication.Cookies.getReadConfig().getAutoReadSpeed() / 1000 + "秒");

        // Runs the night check at once and then every 60000 ms on the timer's own thread.
        // checkTask only posts a message to nightHandler, which makes the view changes.
        checkTimer.schedule(checkTask, 0, 60000);
    }

    /**
     * 页面底部预览列表初始化
     */
    private void initPreread()
    {
        // The preview panel is inflated only when the layout is empty, so it is built once. If the
        // layout already has children, nothing is added and bookPreread stays unset.
        if (prereadLayout.getChildCount() == 0)
        {
            View pv = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "layout_read_menu_preread"), null);
            prereadLayout.addView(pv);

            ImageView divider = new ImageView(activity);
            // A full-width divider 1 pixel high.
            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundColor(activity.getResources().getColor(ResourceUtil.getColorId(activity, "read_menu_divider")));
            prereadLayout.addView(divider);

            // The book id is passed to BookPreread.bind together with the inner ll_preread
            // container found in the inflated view.
            String bookId = activity.getBook().getBookid();
            LinearLayout ll_preread = (LinearLayout) pv.findViewById(ResourceUtil.getId(activity, "ll_preread"));
            bookPreread = new BookPreread();
            bookPreread.bind(activity, ll_preread, bookId);
        }
    }

    /**
     * Connects each menu control to this object. Because it runs after initReadSetting,
     * brightnessSeekBar has no listener while its saved position is being set.
     */
    private void initListeners()
    {
        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        autoImage1.setOnClickListener(this);
        autoImage2.setOnClickListener(this);
        autoImage3.setOnClickListener(this);
        autoImage4.setOnClickListener(this);
        autoImage5.setOnClickListener(this);
        autoText1.setOnClickListener(this);
        autoText2.setOnClickListener(this);
        autoText3.setOnClickListener(this);
        autoText4.setOnClickListener(this);
        autoText5.setOnClickListener(this);
        emptyArea.setOnTouchListener(this);
        nightSwitch.setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "readmenu_error")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "readmenu_update")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "readmenu_more")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "readmenu_mark")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "tv_add_mark")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "tv_book_detail")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "tv_book_statement")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "readmenu_back")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "read_menu_size_up")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "read_menu_size_down")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "rea_menu_tab_night")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "rea_menu_tab_chapter")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "rea_menu_tab_preread")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "rea_menu_tab_set")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "rea_menu_tab_flip")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "read_menu_theme_sheep")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "read_menu_theme_gray")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "read_menu_theme_green")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "read_menu_theme_blue")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "read_menu_theme_purple")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "read_menu_size_default")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "read_menu_space_add")).setOnClickListener(this);
        activity.findViewById(ResourceUtil.getId(activity, "read_menu_space_dele")).setOnClickListener(this);
        View otherSourceView = activity.findViewById(ResourceUtil.getId(activity, "tv_other_source"));
        otherSourceView.setOnClickListener(this);
        // The brightness slider is disabled while the night-switch flag is on. toggleNightSwitch
        // keeps the slider in step with that flag afterwards.
        brightnessSeekBar.setEnabled(!EbookApplication.Cookies.getReadConfig().isNightSwitchOn());

        activity.findViewById(ResourceUtil.getId(activity, "rl_original_page")).setOnClickListener(this);
        brightnessSeekBar.setOnSeekBarChangeListener(this);
        // Registers this menu as the listener. The loader's answer comes back through
        // onOtherSourceSite, which shows or hides the original-page row.
        Document document = new Document();
        document.loadOtherSourceSite(this);
    }

    /**
     * 设置书名
     */
    public void setBookName()
    {
        // The title is set only for a non-empty book name; otherwise the view keeps its current
        // text.
        TextView tv = (TextView) activity.findViewById(ResourceUtil.getId(activity, "readmenu_bookname"));

        String bookName = activity.getBook().getBookname();
        if (activity.getBook() != null && !StringUtil.isEmpty(bookName))
        {
            tv.setText(activity.getBook().getBookname());
        }
    }

    // 阅读设置初始化(亮度、夜间模式、翻页方式)
    private void initReadSetting()
    {
        /* 设置屏幕亮度 */
        if (!EbookApplication.Cookies.getReadConfig().isUseSystemBrightness())
        {
            // With the app's own brightness, the saved fraction goes straight to the window, and
            // the slider shows it times 100. For example, 0.35 gives progress 35.
            float brightness = EbookApplication.Cookies.getReadConfig().getBrightness();
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = brightness;
            activity.getWindow().setAttributes(lp);

            brightnessSeekBar.setProgress((int) (brightness * 100));

            systemBrightnessText.setEnabled(true);
            systemBrightnessText.setAlpha(1.0f);
        }
        else
        {
            // 使用系统的当前亮度
            systemBrightnessText.setEnabled(false);
            systemBrightnessText.setAlpha(0.3f);
            try
            {
                // Under automatic system brightness the slider shows the saved fraction, scaled to
                // 0..255 here and back to a percentage below. For example, 0.4 gives 102 and then
                // progress 40.
                float curBrightnessValue = EbookApplication.Cookies.getReadConfig().getBrightness() * 255;

                if (!UIHelper.isAutoBrightness(activity.getApplicationContext()))
                {
                    // Under manual system brightness the device's own 0..255 level is shown
                    // instead.
                    curBrightnessValue = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                }

                // Maps the 0..255 value to the slider's 0..100 range: 128 gives 100 * 128 / 255 =
                // 50.19, truncated to 50.
                int progress = (int) (100 * curBrightnessValue / 255);
                brightnessSeekBar.setProgress(progress);

                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // BRIGHTNESS_OVERRIDE_NONE (-1) lets the window follow the system brightness.
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                activity.getWindow().setAttributes(lp);
            }
            catch (Exception e)
            {
                // Settings.System.getInt throws SettingNotFoundException when the value is
                // missing. The exception is printed and the slider keeps its current position.
                e.printStackTrace();
            }
        }

        /* 夜间模式设置 */
        if (EbookApplication.Cookies.getReadConfig().isNightMode())
        {
            // Night mode applies the night theme through setNightMode. Otherwise the saved day
            // theme index is applied directly.
            setNightMode(true);
        }
        else
        {
            applyTheme(EbookApplication.Cookies.getReadConfig().getThemeIndex());
        }
        // The switch picture reflects the night-switch flag, which is separate from the night-mode
        // flag read just above.
        nightSwitch.setBackgroundResource(EbookApplication.Cookies.getReadConfig().isNightSwitchOn() ? ResourceUtil.getDrawableId(activity, "btn_read_menu_open") : ResourceUtil.getDrawableId(activity, "btn_read_menu_close"));

        // 翻页方式
        if (EbookApplication.Cookies.getPageConfig().isReadAnim())
        {
            // Only the animated and no-animation radios follow the saved flag. rbtn_serial has no
            // saved state and is not set here.
            newsPagerRadio.setChecked(true);
            noAnimationRadio.setChecked(false);
        }
        else
        {
            newsPagerRadio.setChecked(false);
            noAnimationRadio.setChecked(true);
        }
    }

    /**
     * 获取菜单显示状态
     *
     * @return boolean
     */
    public boolean isMenuShowing()
    {
        // Only VISIBLE counts as showing. INVISIBLE and GONE both report the menu as hidden.
        if (menuLayout.getVisibility() == View.VISIBLE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        // Each branch compares the clicked id with an id looked up by name. The first match wins,
        // and an id that matches no branch does nothing.
        if (v.getId() == ResourceUtil.getId(activity, "readmenu_back"))
        {
            // 返回
            activity.exitReading();
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_size_up"))
        {
            // 字体加大
            activity.getReadView().changeFontSize(1);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_size_down"))
        {
            // 字体减小
            activity.getReadView().changeFontSize(-1);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_size_default"))
        {
            // 默认字体尺寸
            activity.getReadView().resetFontSize();
        }
        // 切换夜间模式
        else if (v.getId() == ResourceUtil.getId(activity, "rea_menu_tab_night"))
        {
            // Closes the open panels before flipping the saved night flag. clearAll is true, so
            // the tab strip ends with no tab highlighted.
            prereadLayout.setVisibility(View.GONE);
            settingLayout.setVisibility(View.GONE);
            flipLayout.setVisibility(View.GONE);

            setNightMode(!EbookApplication.Cookies.getReadConfig().isNightMode());
            activity.refreshNightMode();
            setTabSelected(ResourceUtil.getId(activity, "rea_menu_tab_night"), true);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "rea_menu_tab_preread"))
        {
            // A second tap closes the preview panel, brings back the auto-read buttons and the
            // previous/next chapter switch, and clears the tab highlight. A first tap opens the
            // panel with its tab highlighted.
            if (prereadLayout.getVisibility() == View.VISIBLE)
            {
                prereadLayout.setVisibility(View.GONE);
                autoButtonLayout.setVisibility(View.VISIBLE);
                setTabSelected(ResourceUtil.getId(activity, "rea_menu_tab_preread"), true);
                preNextSwitch.show();
            }
            else
            {
                settingLayout.setVisibility(View.GONE);
                prereadLayout.setVisibility(View.VISIBLE);
                flipLayout.setVisibility(View.GONE);
                setTabSelected(ResourceUtil.getId(activity, "rea_menu_tab_preread"), false);
                preNextSwitch.hide();
            }
        }
        else if (v.getId() == ResourceUtil.getId(activity, "rea_menu_tab_chapter"))
        {
            moreLayout.setVisibility(View.GONE);
            // In full-screen reading the status bar is shown again before the catalog opens, since
            // the whole menu is hidden here.
            if (EbookApplication.Cookies.getPageConfig().isReadScreenFull())
            {
                MiscUtils.setStatusBarVisible(true, activity);
            }

            menuLayout.setVisibility(View.GONE);
            prereadLayout.setVisibility(View.GONE);
            settingLayout.setVisibility(View.GONE);
            flipLayout.setVisibility(View.GONE);
            // Without a loaded book the catalog is not refreshed or shown, but the menu and panels
            // are still hidden.
            if (null != activity.getBook())
            {
                activity.getCatalogView().refresh();
                activity.showCatalog();
            }
            setTabSelected(ResourceUtil.getId(activity, "rea_menu_tab_chapter"), true);

        }
        else if (v.getId() == ResourceUtil.getId(activity, "rea_menu_tab_set"))
        {
            prereadLayout.setVisibility(View.GONE);
            if (settingLayout.getVisibility() == View.VISIBLE)
            {
                settingLayout.setVisibility(View.GONE);
                autoButtonLayout.setVisibility(View.VISIBLE);
                setTabSelected(ResourceUtil.getId(activity, "rea_menu_tab_set"), true);
                preNextSwitch.show();
            }
            else
            {
                // 重置标记位，下次进度变化时不调整亮度
                if (UIHelper.isAutoBrightness(activity))
                {
                    progressReady = false;
                }
                settingLayout.setVisibility(View.VISIBLE);
                autoButtonLayout.setVisibility(View.GONE);
                flipLayout.setVisibility(View.GONE);
                setTabSelected(ResourceUtil.getId(activity, "rea_menu_tab_set"), false);
                preNextSwitch.hide();
            }
        }
        else if (v.getId() == ResourceUtil.getId(activity, "rea_menu_tab_flip"))
        {
            prereadLayout.setVisibility(View.GONE);
            if (flipLayout.getVisibility() == View.VISIBLE)
            {
                flipLayout.setVisibility(View.GONE);
                autoButtonLayout.setVisibility(View.VISIBLE);
                setTabSelected(ResourceUtil.getId(activity, "rea_menu_tab_flip"), true);
                preNextSwitch.show();
            }
            else
            {
                if (UIHelper.isAutoBrightness(activity))
                {
                    progressReady = false;
                }
                flipLayout.setVisibility(View.VISIBLE);
                autoButtonLayout.setVisibility(View.GONE);
                settingLayout.setVisibility(View.GONE);
                prereadLayout.setVisibility(View.GONE);
                setTabSelected(ResourceUtil.getId(activity, "rea_menu_tab_flip"), false);
                preNextSwitch.hide();
            }
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_theme_sheep"))
        {
            // The five background buttons map to theme indexes 0 to 4 in themeIcons order. Each
            // click sends a statistics event before changeTheme.
            StatisticUtil.sendEvent(activity, StatisticUtil.setBackground, StatisticUtil.bgSheep);
            changeTheme(0);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_theme_gray"))
        {
            StatisticUtil.sendEvent(activity, StatisticUtil.setBackground, StatisticUtil.bgGray);
            changeTheme(1);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_theme_green"))
        {
            StatisticUtil.sendEvent(activity, StatisticUtil.setBackground, StatisticUtil.bgGreen);
            changeTheme(2);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_theme_blue"))
        {
            StatisticUtil.sendEvent(activity, StatisticUtil.setBackground, StatisticUtil.bgBlue);
            changeTheme(3);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_theme_purple"))
        {
            StatisticUtil.sendEvent(activity, StatisticUtil.setBackground, StatisticUtil.bgPink);
            changeTheme(4);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_night_switch"))
        {
            // This changes the night-switch flag, which controls whether the brightness slider is
            // enabled. It does not change the night-mode flag used by setNightMode.
            StatisticUtil.sendEvent(activity, StatisticUtil.nightSet, "设置夜间模式");
            toggleNightSwitch();
        }
        else if (v.getId() == ResourceUtil.getId(activity, "readmenu_mark")
                || v.getId() == ResourceUtil.getId(activity, "tv_add_mark"))
        {
            // 设置书签
            toggleMenu();
            // 隐藏更多
            moreLayout.setVisibility(View.GONE);
            // Traced from an open menu: the first toggleMenu hides it, addOrDeleteBookmark reads
            // markIcon's state from when the menu was opened, then the toggleMenu inside
            // toggleBookmark opens the menu again with the refreshed bookmark state. A paused
            // auto-read is restarted by the first toggle and paused again by the second.
            toggleBookmark();
        }
        else if (v.getId() == ResourceUtil.getId(activity, "tv_book_detail"))
        {
            toggleMenu();

            // 隐藏更多
            moreLayout.setVisibility(View.GONE);
            // 跳转书籍详情页面
            intent = new Intent(activity, BookDetailsActivity.class);
            String bookName = activity.getBook().getBookname();
            // A null currentBookId becomes an empty string, so the detail URL is just the prefix
            // from getBookInfoUrl.
            String bookId = activity.currentBookId == null ? "" : activity.currentBookId;
            String bookDetailUrl = SharedPreferencesUtils.getBookInfoUrl(activity) + bookId;
            intent.putExtra("aname", bookName);
            intent.putExtra("url", bookDetailUrl);
            activity.startActivity(intent);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "readmenu_update"))
        {
            toggleMenu();
            // 隐藏更多
            moreLayout.setVisibility(View.GONE);

            // 上报更新太慢
            String bookId = activity.getBook().getBookid();
            String chapterId = activity.getPageFactory().getCurrentChapter().getChapterid();
            // Reports error type value 2 directly, with no dialog. readmenu_error instead passes
            // the ids to ChapterTypeError and opens its dialog.
            String errorTypeValues = String.valueOf(2);
            chapterTypeError.reportError(bookId, chapterId, errorTypeValues);
            StatisticUtil.sendEvent(activity, StatisticUtil.updateSlow, "更新太慢");
        }
        else if (v.getId() == ResourceUtil.getId(activity, "readmenu_error"))
        {
            toggleMenu();
            // 隐藏更多
            moreLayout.setVisibility(View.GONE);

            // 上报章节错乱
            String bookId = activity.getBook().getBookid();
            // The book and chapter ids must be set before showDialog, because the dialog reports
            // against them.
            chapterTypeError.setBookId(bookId);
            String chapterId = activity.getPageFactory().getCurrentChapter().getChapterid();
            chapterTypeError.setChapterId(chapterId);
            chapterTypeError.showDialog();
        }
        else if (v.getId() == ResourceUtil.getId(activity, "readmenu_more"))
        {
            // Toggles the more panel. When tv_original holds text, the original-page row takes the
            // opposite state, so it hides while the more panel is open and shows once it closes.
            moreLayout.setVisibility(moreLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            TextView originalText = (TextView) activity.findViewById(ResourceUtil.getId(activity, "tv_original"));
            if (!Strings.isBlank(originalText.getText().toString()))
            {
                activity.findViewById(ResourceUtil.getId(activity, "rl_original_page")).setVisibility(moreLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }
        // 间距减小
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_space_dele"))
        {
            // Each tap moves the spacing by 2 within the range 10 to 50; see changeLineSpacing.
            changeLineSpacing(false);
        }
        // 间距增加
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_space_add"))
        {
            changeLineSpacing(true);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_auto_image1")
                || v.getId() == ResourceUtil.getId(activity, "read_menu_auto_text1"))
        {
            // The icon and its text both pass the same option's icon id and text id, so either tap
            // highlights the pair.
            setAutoTimeSpeed(5000, ResourceUtil.getId(activity, "read_menu_auto_image1"), ResourceUtil.getId(activity, "read_menu_auto_text1"));
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_auto_image2")
                || v.getId() == ResourceUtil.getId(activity, "read_menu_auto_text2"))
        {
            setAutoTimeSpeed(10000, ResourceUtil.getId(activity, "read_menu_auto_image2"), ResourceUtil.getId(activity, "read_menu_auto_text2"));
        }

        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_auto_image3")
                || v.getId() == ResourceUtil.getId(activity, "read_menu_auto_text3"))
        {
            setAutoTimeSpeed(15000, ResourceUtil.getId(activity, "read_menu_auto_image3"), ResourceUtil.getId(activity, "read_menu_auto_text3"));
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_auto_image4")
                || v.getId() == ResourceUtil.getId(activity, "read_menu_auto_text4"))
        {
            setAutoTimeSpeed(20000, ResourceUtil.getId(activity, "read_menu_auto_image4"), ResourceUtil.getId(activity, "read_menu_auto_text4"));
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_auto_image5")
                || v.getId() == ResourceUtil.getId(activity, "read_menu_auto_text5"))
        {
            setAutoTimeSpeed(30000, ResourceUtil.getId(activity, "read_menu_auto_image5"), ResourceUtil.getId(activity, "read_menu_auto_text5"));
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_star"))
        {
            // 开始自动阅读
            toggleMenu();
            // With the menu open, toggleMenu hides it first. startAutoRead then replaces the
            // bottom tab bar with the auto-read bar and starts the page timer.
            startAutoRead();
        }
        else if (v.getId() == ResourceUtil.getId(activity, "read_menu_pause"))
        {
            // 关闭自动阅读
            toggleMenu();
            // The pause button fully stops auto-reading through stopAutoRead; it does not call
            // pauseAutoRead.
            stopAutoRead();
        }
        else if (v.getId() == ResourceUtil.getId(activity, "tv_font_setting"))
        {
            intent = new Intent(activity, SettingFontActivity.class);
            activity.startActivity(intent);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "tv_more_setting"))
        {
            intent = new Intent(activity, SettingActivity.class);
            activity.startActivity(intent);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "tv_other_source"))
        {
            intent = new Intent(activity, OtherSourceActivity.class);
            intent.putExtra("bookid", activity.currentBookId);
            activity.startActivity(intent);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "rl_original_page"))
        {
            TextView textView = (TextView) activity.findViewById(ResourceUtil.getId(activity, "tv_original"));
            openUrl(textView.getText().toString());
        }
        else if (v.getId() == ResourceUtil.getId(activity, "rbtn_newspager"))
        {
            // Only the saved flag changes here. This click does not refresh the read view.
            EbookApplication.Cookies.getPageConfig().setReadAnim(true);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "rbtn_unanimation"))
        {
            EbookApplication.Cookies.getPageConfig().setReadAnim(false);
        }
        else if (v.getId() == ResourceUtil.getId(activity, "rbtn_serial"))
        {
            // 连载设置
            activity.showPageView();
        }
        else if (v.getId() == ResourceUtil.getId(activity, "tv_book_statement"))
        {
            moreLayout.setVisibility(View.GONE);
            // The more panel is closed first so the statement dialog does not open over it.
            showStatementDialog();
        }
        else if (v.getId() == ResourceUtil.getId(activity, "tvSystem"))
        {
            // 使用系统的当前亮度
            systemBrightnessText.setEnabled(false);
            systemBrightnessText.setAlpha(0.3f);
            try
            {
                float curBrightnessValue;
                if (UIHelper.isAutoBrightness(activity.getApplicationContext()))
                {
                    // Under automatic brightness the saved fraction is shown on the slider,
                    // because there is no single system level to read.
                    curBrightnessValue = EbookApplication.Cookies.getReadConfig().getBrightness() * 255;
                }
                else
                {
                    curBrightnessValue = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                }

                int progress = (int) (100 * curBrightnessValue / 255);
                brightnessSeekBar.setProgress(progress);

                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // This is set after setProgress. Even if the progress callback applied an explicit
                // brightness, the window ends up following the system level.
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                activity.getWindow().setAttributes(lp);

                // The flag is saved only when no exception was thrown above. onStopTrackingTouch
                // sets it back to false after the next drag.
                EbookApplication.Cookies.getReadConfig().setUseSystemBrightness(true);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Hands the text to any app that handles ACTION_VIEW for that URI. Exceptions from parsing or
     * starting the activity, such as no matching app, are printed and the menu stays as it is.
     */
    private void openUrl(String url)
    {
        try
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            activity.startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Statement dialog callback. Starts MianZeActivity with no extras.
     */
    @Override
    public void onStatementClick()
    {
        Intent intent = new Intent(activity, MianZeActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onViewPageClick()
    {
        // originalUrl holds the last address that decoded successfully in onOtherSourceSite.
        openUrl(originalUrl);
    }

    private TranscodingstatementDialog statementDialog;

    public void showStatementDialog()
    {
        // statementDialog is always built in the constructor; the null check only matters for an
        // instance made with the no-arg constructor.
        if (statementDialog != null)
        {
            statementDialog.show();
        }
    }

    /**
     * The field initializer creates the timer, and with it a background thread, for every
     * ReadMenu. Only initViews schedules checkTask on it.
     */
    Timer checkTimer = new Timer();
    TimerTask checkTask = new TimerTask()
    {
        public void run()
        {
            // Posts only when the saved auto-night option is on and night mode is currently off.
            // Once night mode is on, this check never switches it back to day.
            if (SharedPreferencesUtils.getSaveNight(activity)
                    && !EbookApplication.Cookies.getReadConfig().isNightMode())
            {
                nightHandler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Stops the minute check and drops both references. A later call finds them null and skips
     * both steps.
     */
    public void cancelNightCheck()
    {
        if (checkTimer != null)
        {
            checkTimer.cancel();
            checkTimer = null;
        }
        if (checkTask != null)
        {
            checkTask.cancel();
            checkTask = null;
        }
    }

    Handler nightHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1: // 按时间段切换夜间模式
                    // isInNightTime may return false. Night mode is then saved as false, and
                    // setNightMode(false) reapplies the saved day theme, so outside the window
                    // this repeats every minute while the option is on.
                    boolean checkAutoTime = isInNightTime(activity);
                    EbookApplication.Cookies.getReadConfig().setNightMode(checkAutoTime);
                    activity.refreshNightMode();
                    setTabSelected(ResourceUtil.getId(activity, "rea_menu_tab_night"), true);
                    setNightMode(checkAutoTime);
                    break;
            }
        }
    };

    /**
     * The current time becomes a number of the form hour.minute, so 22:45 gives 22.45 and 22:05
     * gives 22.05. The stored start and end ("HH:mm", as the night-mode settings save them) are
     * converted the same way. With start < end
     * (e.g. 8 to 18) the window is inclusive on both ends. With start > end the window wraps past
     * midnight (e.g. 22 to 6 matches 23.1 and 5.3). When start equals end, it never matches.
     */
    private boolean isInNightTime(Context context)
    {
        boolean inNightTime = false;
        Time time = new Time();
        time.setToNow();
        int nowHour = time.hour;
        int nowMin = time.minute;
        // Minutes are not zero-padded: 22:05 builds "22:5", which toTimePoint still reads as 22 +
        // 5 / 100 = 22.05.
        Double checkTime = toTimePoint(nowHour + ":" + nowMin);
        // getFrom and getTo must give strings with a colon between two integers; otherwise
        // toTimePoint throws.
        Double hourStart = toTimePoint(SharedPreferencesUtils.getFrom(context));
        Double hourEnd = toTimePoint(SharedPreferencesUtils.getTo(context));
        // Trace for start 22, end 6 and now 23:10: the first clause fails because 22 < 6 is false,
        // the second fails because 23.1 <= 6 is false, and the third holds because 23.1 >= 22, so
        // the result is true.
        inNightTime = (hourStart < hourEnd && checkTime >= hourStart && checkTime <= hourEnd)
                || (hourStart > hourEnd && checkTime <= hourEnd)
                || (hourStart > hourEnd && checkTime >= hourStart) ? true : false;
        return inNightTime;
    }

    // "HH:mm" 转成 小时.分钟 的数值，例如 "6:30" → 6.30
    private static double toTimePoint(String time)
    {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0].trim()) + Integer.parseInt(parts[1].trim()) / 100.0;
    }

    // 原网页地址
    private String originalUrl;

    @Override
    public void onOtherSourceSite(String url)
    {
        // An empty string hides the original-page row. Any other value shows the row with the
        // decoded address.
        if ("".equals(url))
        {
            activity.findViewById(ResourceUtil.getId(activity, "rl_original_page")).setVisibility(View.GONE);
        }
        else
        {
            activity.findViewById(ResourceUtil.getId(activity, "rl_original_page")).setVisibility(View.VISIBLE);
            String decodedUrl;
            try
            {
                // URLDecoder also turns '+' into a space, so "a+b%2Fc" becomes "a b/c".
                decodedUrl = URLDecoder.decode(url, "utf-8");
                // originalUrl is set only when decoding succeeds. On failure onViewPageClick keeps
                // its previous value while the row shows the raw URL.
                originalUrl = decodedUrl;
            }
            catch (Exception e)
            {
                // 解码失败时显示原地址
                decodedUrl = url;
            }
            TextView textView = (TextView) activity.findViewById(ResourceUtil.getId(activity, "tv_original"));
            textView.setText(decodedUrl);
        }
    }

    /*
     * 滑竿滑动调节屏幕亮度
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // The slider runs from 0 to 100, so progress 35 becomes a brightness of 0.35.
        float brightness = progress / 100.0f;

        // The system-brightness button is updated on every change, including changes made by
        // setProgress, whether or not brightness is applied.
        updateSystemBrightnessButton(progress);

        // setBrightness is called in absolute mode, so it clamps the value to 0.01..1.0 and saves
        // it.
        if (progressReady)
        {
            setBrightness(brightness, false);
        }

        progressReady = true;
    }

    /**
     * Starts false, so the first progress change after construction is not applied as brightness.
     * Opening the settings or flip panel under automatic brightness sets it to false again, and
     * every callback sets it back to true.
     */
    boolean progressReady = false;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * Dragging means the user chose a level, so the system-brightness button is enabled again and
     * the saved setting stops following the system.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        systemBrightnessText.setEnabled(true);
        systemBrightnessText.setAlpha(1.0f);
        EbookApplication.Cookies.getReadConfig().setUseSystemBrightness(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // No check of the event action is made; toggleMenu runs for whichever event arrives.
        // Returning false leaves the event unconsumed.
        if (v.getId() == ResourceUtil.getId(activity, "read_menu_empty"))
        {
            // 点击空白区域时重置底部标签并切换菜单
            setTabSelected(0, true);
            toggleMenu();
            return false;
        }
        return false;
    }

    // 设置底部标签的选中背景
    private void setTabSelected(int selectedId, boolean clearAll)
    {
        // Each child of the bottom tab layout must be a RelativeLayout, or the cast throws
        // ClassCastException.
        LinearLayout bottomLayout = (LinearLayout) bottomIndexLayout;
        int count = bottomLayout.getChildCount();
        for (int i = 0; i < count; i++)
        {
            RelativeLayout relalayout = (RelativeLayout) bottomLayout.getChildAt(i);
            int id = relalayout.getId();
            relalayout.setBackgroundColor(activity.getResources().getColor(ResourceUtil.getColorId(activity, "transparent")));
            // All tabs are reset to transparent first, and then only the matching tab is
            // highlighted, and only when clearAll is false. For example, (tab_set, false)
            // highlights one tab, while (0, true) clears them all.
            if (selectedId == id && !clearAll)
            {
                relalayout.setBackgroundColor(activity.getResources().getColor(ResourceUtil.getColorId(activity, "read_menu_pressed")));
            }
        }
    }

    // 当前自动阅读模式下，设置自动阅读速度
    private void setAutoTimeSpeed(int speed, int iconId, int textId)
    {
        // Saves the new interval. A timer that is already running keeps its old period until
        // startAutoRead builds a new one.
        EbookApplication.Cookies.getReadConfig().setAutoReadSpeed(speed);
        autoTimeIndexText.setText("当前翻页速度  " + (EbookApplication.Cookies.getReadConfig().getAutoReadSpeed()) / 1000 + "秒");

        for (TextView autoTimeText : autoTimeTexts)
        {
            if (autoTimeText.getId() == iconId)
            {
                autoTimeTexts.indexOf(autoTimeText);
            }
            // Text backgrounds are keyed by textId and icons by iconId; a click on either the
            // icon or its text passes the icon's id as iconId.
            autoTimeText.setBackgroundResource(autoTimeText.getId() == textId ? ResourceUtil.getDrawableId(activity, "bg_auto_time") : ResourceUtil.getDrawableId(activity, "bg_auto_time_normal"));
        }

        // The icon list is matched against iconId, while the text loop above matched textId.
        for (ImageView autoTimeIcon : autoTimeIcons)
        {
            autoTimeIcon.setImageResource(autoTimeIcon.getId() == iconId ? ResourceUtil.getDrawableId(activity, "icon_auto_time_choosed") : ResourceUtil.getDrawableId(activity, "icon_auto_time_unchoose"));
        }
    }

    // 启动自动阅读模式
    public void startAutoRead()
    {
        // readMode is set before the timer exists, and both happen on the same thread.
        this.readMode = ReadMode.STAR;

        activity.showMessage("自动阅读开启");

        bottomIndexLayout.setVisibility(View.GONE);
        autoLayout.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);

        // The first delay and the period are both the saved interval. At 15000, the first page
        // turns 15 s after start and then every 15 s. The TimerTask only posts message 1001; the
        // handler turns the page.
        autoReadTimer = new Timer();
        /*
         * delay 表示多少毫秒后开始执行 period 表示每个多少毫秒执行一下
         */
        autoReadTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Message message = new Message();
                message.what = 1001;
                autoReadHandler.sendMessage(message);
            }
        }, EbookApplication.Cookies.getReadConfig().getAutoReadSpeed(), EbookApplication.Cookies.getReadConfig().getAutoReadSpeed());

    }

    // 关闭自动阅读模式
    public void stopAutoRead()
    {
        // From PAUSE the timer is already cancelled; calling Timer.cancel again has no effect.
        // From STOP nothing changes and no message is shown.
        if (this.readMode == ReadMode.STAR || (this.readMode == ReadMode.PAUSE && autoReadTimer != null))
        {
            this.readMode = ReadMode.STOP;

            activity.showMessage("自动阅读关闭");

            autoReadTimer.cancel();

            bottomIndexLayout.setVisibility(View.VISIBLE);
            autoLayout.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    /*
     * 显示菜单时自动阅读未关闭，只是暂停
     */
    public void pauseAutoRead()
    {
        // Cancels the timer but keeps the reference and the auto-read bottom bar. Resuming goes
        // through startAutoRead, which makes a new timer.
        if (this.readMode == ReadMode.STAR && autoReadTimer != null)
        {
            this.readMode = ReadMode.PAUSE;

            autoReadTimer.cancel();

            activity.showMessage("自动阅读暂停");
        }

    }

    // 切换夜间模式开关
    public void toggleNightSwitch()
    {
        // Flips the saved night-switch flag and its button picture together, then enables the
        // brightness slider only while the flag is off.
        if (EbookApplication.Cookies.getReadConfig().isNightSwitchOn())
        {
            EbookApplication.Cookies.getReadConfig().setNightSwitchOn(false);
            nightSwitch.setBackgroundResource(ResourceUtil.getDrawableId(activity, "btn_read_menu_close"));
        }
        else
        {
            EbookApplication.Cookies.getReadConfig().setNightSwitchOn(true);
            nightSwitch.setBackgroundResource(ResourceUtil.getDrawableId(activity, "btn_read_menu_open"));
        }
        brightnessSeekBar.setEnabled(!EbookApplication.Cookies.getReadConfig().isNightSwitchOn());

    }

    // 改变行间距
    public void changeLineSpacing(boolean wider)
    {
        // Moves spacing by 2 and clamps it to 10..50. For example, 49 + 2 = 51 is saved as 50, and
        // 11 - 2 = 9 is saved as 10.
        int spc = EbookApplication.Cookies.getReadConfig().getLineSpacing();
        if (wider)
        {
            spc += 2;
        }
        else
        {
            spc -= 2;
        }
        if (spc > 50)
        {
            spc = 50;
        }
        if (spc < 10)
        {
            spc = 10;
        }
        EbookApplication.Cookies.getReadConfig().setLineSpacing(spc);

        // The statistics event carries the clamped value, and the read view is refreshed so the
        // new spacing takes effect.
        StatisticUtil.sendEvent(activity, StatisticUtil.lineSpace, "" + spc);
        activity.getReadView().refresh();
    }

    // 关闭/弹出部分菜单
    public void toggleMenu()
    {
        // Closing hides the menu and every panel but does not hide flipLayout. It also restarts a
        // paused auto-read and shows the previous/next chapter switch.
        if (menuLayout.getVisibility() == View.VISIBLE)
        {
            moreLayout.setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);
            settingLayout.setVisibility(View.GONE);
            prereadLayout.setVisibility(View.GONE);

            // 隐藏菜单后恢复暂停的自动阅读
            if (readMode == ReadMode.PAUSE)
            {
                // Resuming builds a new timer, so the next page turns a full interval after the
                // menu closes, and the start message appears again.
                startAutoRead();
            }
            preNextSwitch.show();
        }
        else
        {
            // 获取书签状态
            int theChapterIndex = activity.getPageFactory().getChapterIndex();

            // Queries bookmarkDb for the current book, chapter and chapter index each time the
            // menu opens.
            boolean isMarked = activity.bookmarkDb.isBookMarked(activity.getBook(), activity.getPageFactory().getCurrentChapter(),
                    theChapterIndex);
            // addOrDeleteBookmark later reads this selected state to choose between adding and
            // removing.
            markIcon.setSelected(isMarked);
            // 改变书签文字
            if (!isMarked)
            {
                ((TextView) activity.findViewById(ResourceUtil.getId(activity, "tv_add_mark"))).setText("添加书签");
            }
            else
            {
                ((TextView) activity.findViewById(ResourceUtil.getId(activity, "tv_add_mark"))).setText("取消书签");
            }

            autoButtonLayout.setVisibility(View.VISIBLE);
            preNextSwitch.show();
            menuLayout.setVisibility(View.VISIBLE);
            // 如果正在自动阅读，暂停
            if (readMode == ReadMode.STAR)
            {
                // The menu is made visible before auto-read is paused, so pages stop turning while
                // it is on screen.
                pauseAutoRead();
            }
        }
    }

    // 开启夜间模式或白天模式
    public void setNightMode(boolean isNight)
    {
        // The flag is saved first, so applyTheme and other readers see the new mode.
        EbookApplication.Cookies.getReadConfig().setNightMode(isNight);

        if (!isNight)
        {
            // 还原之前的主题
            activity.findViewById(ResourceUtil.getId(activity, "adLayout_shade")).setVisibility(View.GONE);
            nightIcon.setBackgroundResource(ResourceUtil.getDrawableId(activity, "icon_read_menu_night"));
            nightText.setText("夜间");
            // Leaving night mode reapplies the saved day theme index, which also puts the ring
            // back on its icon.
            applyTheme(EbookApplication.Cookies.getReadConfig().getThemeIndex());
        }
        else
        {
            // The shade over the ad area is shown only when an ad is showing at the moment night
            // mode is turned on.
            activity.findViewById(ResourceUtil.getId(activity, "adLayout_shade")).setVisibility(activity.isAdShowing() ? View.VISIBLE : View.GONE);
            nightIcon.setBackgroundResource(ResourceUtil.getDrawableId(activity, "icon_read_menu_day"));
            nightText.setText("白天");
            // The night theme comes from the activity and is applied to the catalog, info bar and
            // read view, the same three targets applyTheme uses.
            ReadTheme rt = activity.getNightTheme();
            Utils.splitRgb(rt.getFontColor());
            activity.getCatalogView().applyTheme(rt);
            activity.getInfoBar().applyTheme(rt);
            activity.getReadView().applyTheme(rt, true);
            // In night mode no theme icon has a ring.
            for (int i = 0; i < themeIcons.size(); i++)
            {
                themeIcons.get(i).setBackgroundDrawable(null);
            }

        }

    }

    // 改变阅读器背景
    public void nextTheme()
    {
        // Refused in night mode, with a message. Otherwise it advances to the next index and
        // wraps: with 5 themes, index 4 + 1 = 5 goes back to 0.
        if (EbookApplication.Cookies.getReadConfig().isNightMode())
        {
            activity.showMessage("亲，夜间模式下不能切换主题哦！");
        }
        else
        {
            int newTheme = EbookApplication.Cookies.getReadConfig().getThemeIndex() + 1;
            if (newTheme > activity.getThemes().size() - 1)
            {
                newTheme = 0;
            }
            // 背景变换
            applyTheme(newTheme);
            // 保存样式Id
            EbookApplication.Cookies.getReadConfig().setThemeIndex(newTheme);
        }

    }

    /**
     * Refused in night mode. Index 4 is always reapplied, even when it is already current. Other
     * indexes are applied only when they differ from the saved one.
     */
    public void changeTheme(int newTheme)
    {
        if (EbookApplication.Cookies.getReadConfig().isNightMode())
        {
            activity.showMessage("亲，夜间模式下不能切换主题哦！");
        }
        else
        {
            if (newTheme == 4)
            {
                applyTheme(newTheme);
                EbookApplication.Cookies.getReadConfig().setThemeIndex(newTheme);
            }
            else if (newTheme != EbookApplication.Cookies.getReadConfig().getThemeIndex())
            {
                applyTheme(newTheme);
                EbookApplication.Cookies.getReadConfig().setThemeIndex(newTheme);
            }
        }
    }

    /**
     * Does not save the index; nextTheme and changeTheme save it themselves. Night mode calls this
     * only to restore the day look.
     */
    private void applyTheme(int newTheme)
    {

        // newTheme must be a valid index into getThemes(), or List.get throws
        // IndexOutOfBoundsException.
        ReadTheme rt = activity.getThemes().get(newTheme);
        activity.getCatalogView().applyTheme(rt);
        activity.getInfoBar().applyTheme(rt);
        activity.getReadView().applyTheme(rt, true);

        // Only the icon at the theme's index gets the ring. An index of 5 or more leaves all five
        // icons plain.
        for (int i = 0; i < themeIcons.size(); i++)
        {
            if (i == newTheme)
            {
                themeIcons.get(i).setBackgroundResource(ResourceUtil.getDrawableId(activity, "border_oval"));
            }
            else
            {
                themeIcons.get(i).setBackgroundDrawable(null);
            }
        }
    }

    /**
     * 屏幕亮度调节
     */
    public void setBrightness(float brightness, boolean relative)
    {
        // With relative true, brightness is a step added to the current window value. With relative
        // false, it is the new absolute value. Both results are clamped to 0.01..1.0, and the
        // clamped value is what gets saved. If the window is still at -1 (following the system),
        // -1 + 0.1 is below 0.01 and becomes 0.01.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        if (relative)
        {
            if (lp.screenBrightness + brightness > 1.0f)
            {
                lp.screenBrightness = 1.0f;
            }
            else if (lp.screenBrightness + brightness < 0.01)
            {
                lp.screenBrightness = 0.01f;
            }
            else
            {
                lp.screenBrightness += brightness;
            }
        }
        else
        {
            if (brightness < 0.01)
            {
                lp.screenBrightness = 0.01f;
            }
            else if (brightness > 1.0f)
            {
                lp.screenBrightness = 1f;
            }
            else
            {
                lp.screenBrightness = brightness;
            }
        }
        // Changes to the attributes take effect only once they are passed back through
        // setAttributes.
        activity.getWindow().setAttributes(lp);
        EbookApplication.Cookies.getReadConfig().setBrightness(lp.screenBrightness);

    }

    /*
     * 拖动亮度与系统亮度相同时禁用系统亮度按钮
     */
    private void updateSystemBrightnessButton(int progress)
    {
        try
        {
            // Scales the system 0..255 level to the slider range. For example, 128 gives 50, so
            // dragging to 50 disables the system-brightness button.
            int systemProgress = (int) (Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) * 100.0f / 255.0f);
            if (progress == systemProgress)
            {
                systemBrightnessText.setEnabled(false);
                systemBrightnessText.setAlpha(0.3f);
            }
            else
            {
                systemBrightnessText.setEnabled(true);
                systemBrightnessText.setAlpha(1.0f);
            }
        }
        catch (Exception e)
        {
            // If the system level cannot be read, the button keeps its current state.
            e.printStackTrace();
        }
    }

    // ==========================================书签=============================================

    // 设置书签
    private void toggleBookmark()
    {
        // Without a book no bookmark is changed, but the menu is still toggled.
        if (activity.getBook() != null)
        {
            addOrDeleteBookmark();
        }

        toggleMenu();
    }

    // 初始化书签提示
    private void initBookmarkPrompt()
    {
        bookmarkPrompt = (TextView) activity.findViewById(ResourceUtil.getId(activity, "bookmarkPrompt"));
        // Slides the prompt out. addOrDeleteBookmark posts this 1500 ms after a successful add.
        hidePromptTask = new Runnable()
        {
            @Override
            public void run()
            {
                activity.slideOutLeftAnimation(bookmarkPrompt);
            }
        };
    }

    // 添加或删除书签
    private void addOrDeleteBookmark()
    {
        // Does nothing when no chapter is loaded.
        if (activity.getPageFactory() == null || activity.getPageFactory().getCurrentChapter() == null)
        {
            return;
        }

        String chapterContent = activity.getPageFactory().getCurrentChapter().getChaptercontent();
        // Also stops when the chapter text is empty or the page start is at or past its end, so
        // the substring below always has at least one character.
        if (StringUtil.isEmpty(chapterContent) || chapterContent.length() <= activity.getPageFactory().getPageStart())
        {
            return;
        }

        // An unselected markIcon means the page had no bookmark when the menu opened, so one is
        // added; otherwise it is removed.
        if (!markIcon.isSelected())
        {
            if (chapterContent.length() > activity.getPageFactory().getPageStart())
            {
                chapterContent = chapterContent.substring(activity.getPageFactory().getPageStart());
            }
            if (chapterContent == null)
            {
                chapterContent = "";
            }
            // The prompt shows the whole text from the page start onward. Only the stored excerpt
            // is limited.
            bookmarkPrompt.setText(chapterContent);

            String displayContent = chapterContent;
            // The stored excerpt is at most 60 characters. With 500 characters and a page start of
            // 120, it covers characters 120 to 179.
            if (chapterContent.length() > 60)
            {
                displayContent = chapterContent.substring(0, 60);
            }

            int theChapterIndex = activity.getPageFactory().getChapterIndex();
            // The prompt appears and the add event is sent only when addBookMark reports success.
            if (activity.bookmarkDb.addBookMark(activity.getBook(), activity.getPageFactory().getCurrentChapter(),
                    displayContent, theChapterIndex, activity.getPageFactory().getPageStart()))
            {
                activity.slideInLeftAnimation(bookmarkPrompt);
                bookmarkPrompt.postDelayed(hidePromptTask, 1500);
                StatisticUtil.sendEvent(activity, "AddBookmark", StatisticUtil.addBookmark);
            }
        }
        else
        {
            // Removal matches on book, chapter and chapter index, not on the page start.
            activity.bookmarkDb.removeBookMark(activity.getBook(), activity.getPageFactory().getCurrentChapter(), activity.getPageFactory().getChapterIndex());
            StatisticUtil.sendEvent(activity, "DeleteBookMark", StatisticUtil.deleteBookmark);
        }

    }

    // 保存阅读进度
    public void saveReadProgress()
    {
        // Returns without saving when no chapter is loaded.
        if (activity.getPageFactory() == null || activity.getPageFactory().getCurrentChapter() == null)
        {
            return;
        }

        String chapterContent = activity.getPageFactory().getCurrentChapter().getChaptercontent();
        int start = activity.getPageFactory().getPageStart();
        // If the page start is at or past the end, the whole chapter text is kept.
        if (chapterContent.length() > start)
        {
            chapterContent = chapterContent.substring(start);
        }
        // Also sets the bookmark prompt's text, although the prompt is not shown here.
        bookmarkPrompt.setText(chapterContent);
        String displayContent = chapterContent;
        if (chapterContent.length() > 60)
        {
            displayContent = chapterContent.substring(0, 60);
        }
        int chapterSection = 0;
        // The catalog from ReadingBookData gives both the chapter count and the position of the
        // current chapter.
        List<BookCatalog> chapterList = ReadingBookData.getInstance().getCatalogs();
        int chapterLength;
        if (chapterList != null)
        {
            chapterLength = chapterList.size();
            for (BookCatalog catalog : chapterList)
            {
                if (catalog.getId().equals(activity.getPageFactory().getCurrentChapter().getChapterid()))
                {
                    // The position is 1-based and taken from the first catalog entry whose id
                    // equals the current chapter id. If no entry matches, chapterSection stays 0.
                    chapterSection = chapterList.indexOf(catalog) + 1;
                    break;
                }
            }
        }
        else
        {
            chapterLength = 0;
        }

        // Progress is chapter position over chapter count. For example, the 10th of 40 chapters
        // gives 10 / 40 = 0.25.
        float percent = (float) chapterSection / (float) chapterLength;
        // A book already in the shelf has its read record updated; any other book gets a new
        // record.
        if (activity.bookmarkDb.isInShelf(activity.getBook()))
        {
            activity.bookmarkDb.updateReadRecord(activity.getBook(), activity.getPageFactory().getCurrentChapter(),
                    displayContent, percent, start);
        }
        else
        {
            activity.bookmarkDb.addReadRecord(activity.getBook(), activity.getPageFactory().getCurrentChapter(),
                    displayContent, percent, start);
        }

        LogUtil.logInfo("当前章节的Id===" + activity.getPageFactory().getCurrentChapter().getChapterid());
    }
}
