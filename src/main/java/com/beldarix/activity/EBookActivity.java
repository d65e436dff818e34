/*
 * Hosts the main screen: a bottom menu of four tabs that swap fragments inside the "content"
 * container. Each tab click recolours the menu through updateMenuColors, switches the visible
 * fragment through showFragment and sends a statistic event. Fragments are created on first
 * selection and after that are only hidden and shown, so each one keeps its state across tab
 * changes. At start the activity writes a share icon file, which the static shareContent (also
 * called from BookTypeDetailsActivity) uses when no image URL is given. Pressing back twice within
 * two seconds ends the process.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.beldarix.application.EbookApplication;
import com.beldarix.fragment.EBookCase;
import com.beldarix.fragment.EBookCity;
import com.beldarix.fragment.EBookUser;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.view.MenuBottomView;
import com.beldarix.view.MyToast;

import java.io.File;
import java.io.FileOutputStream;

import xa.qwe.xz.normal.spot.SpotManager;

public class EBookActivity extends FragmentActivity {
    /**
     * Tab identifiers that showFragment and updateMenuColors compare against.
     */
    public enum menuType {
        bookCase, bookCity, bookSelect, my
    }

    /**
     * menuTypeKey and menuStoreTypeKey are handed to setMenuType so the city tab and the select
     * tab, both EBookCity instances, get different values.
     */
    private String menuTypeKey = "MENU_TYPE";
    private String menuStoreTypeKey = "MENUSTORE_TYPE";
    /**
     * Static flags shared across activities; returnToHome is written by
     * BookTypeDetailsActivity.onActionClicked.
     */
    public static boolean returnToHome;
    public static boolean needRefresh;
    /**
     * Cleared on every showFragment call, whichever tab is chosen.
     */
    public static boolean bookcaseDirty;

    private static String logTag = "EBookActivity";
    /**
     * Time of the last back press that showed the exit toast; at 0 the first press always shows
     * the toast, because the difference from the current time exceeds 2000.
     */
    private long lastBackPressTime = 0;
    /**
     * Static so that shareContent can reach it; it is null if prepareShareIcon failed.
     */
    private static String iconPath;
    /**
     * Set in initMainView; while it is false, back presses are swallowed.
     */
    public boolean mainLoaded;
    private MenuBottomView bottomMenu;
    /**
     * bookCaseFragment, bookCityFragment, bookSelectFragment and myFragment each stay null until
     * their tab is first shown.
     */
    private EBookCase bookCaseFragment;
    private EBookCity bookCityFragment;
    private EBookCity bookSelectFragment;
    private EBookUser myFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatisticUtil.setSendStrategy(EBookActivity.this);
        EbookApplication.getInstance();
        EbookApplication.onAppStart(this);
        setContentView(ResourceUtil.getLayoutId(this, "ebook_main"));

        // Order matters: bottomMenu must be bound before initMainView, because updateMenuColors
        // dereferences it.
        bindViews();
        initMainView();
        bindMenuListeners();

    }

    private void bindViews() {
        bottomMenu = (MenuBottomView) findViewById(ResourceUtil.getIdResId(this, "bottom_title"));
    }

    private void initMainView() {
        mainLoaded = true;
        // The bookcase is the starting tab.
        showFragment(menuType.bookCase);
        updateMenuColors(menuType.bookCase);
        prepareShareIcon();
    }

    private void bindMenuListeners() {
        // 底部选项卡点击书架
        bottomMenu.labelOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMenuColors(menuType.bookCase);
                showFragment(menuType.bookCase);
                trackPage(ResourceUtil.getStringId(EBookActivity.this, "book_case_str"));
            }
        });

        // 底部选项卡点击书城
        bottomMenu.labelTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMenuColors(menuType.bookCity);
                showFragment(menuType.bookCity);
                trackPage(ResourceUtil.getStringId(EBookActivity.this, "book_city_str"));
            }
        });
        // labelFour opens the select tab, while labelThree below opens the "my" tab.
        bottomMenu.labelFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMenuColors(menuType.bookSelect);
                showFragment(menuType.bookSelect);
                trackPage(ResourceUtil.getStringId(EBookActivity.this, "select_str"));
            }
        });

        // 底部选项卡点击我的
        bottomMenu.labelThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMenuColors(menuType.my);
                showFragment(menuType.my);
                trackPage(ResourceUtil.getStringId(EBookActivity.this, "my_str"));
            }

        });
    }

    /**
     * Uses the tab's string resource text as the event label.
     */
    private void trackPage(int menuNameId) {
        StatisticUtil.sendEvent(this, StatisticUtil.tabClick,
                getResources().getString(menuNameId));
    }

    /**
     * Each branch sets one icon to its press drawable and one title to colorPress, and the rest to
     * normal: bookCase uses bookcaseIcon and titleBookcase, bookCity uses bookCityIcon and
     * titleLabelTwo, bookSelect uses bookCity1Icon and titleLabelThree, and my uses bookMineIcon
     * and titleLabelFour.
     */
    public void updateMenuColors(menuType menuType) {
        int colorPress = ContextCompat.getColor(this, ResourceUtil
                .getColorId(this, "tv_bottom_press"));
        int colorNormal = ContextCompat.getColor(this, ResourceUtil
                .getColorId(this, "tv_bottom_normal"));
        if (menuType == EBookActivity.menuType.bookCase) {
            bottomMenu.bookcaseIcon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "bookcase_press"));
            bottomMenu.bookCityIcon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "img_select_normal"));
            bottomMenu.bookCity1Icon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "bookcity_normal"));
            bottomMenu.bookMineIcon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "user_normal"));
            bottomMenu.titleBookcase.setTextColor(colorPress);
            bottomMenu.titleLabelTwo.setTextColor(colorNormal);
            bottomMenu.titleLabelThree.setTextColor(colorNormal);
            bottomMenu.titleLabelFour.setTextColor(colorNormal);
        } else if (menuType == EBookActivity.menuType.bookCity) {
            bottomMenu.bookcaseIcon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "bookcase_normal"));
            bottomMenu.bookCityIcon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "img_select_press"));
            bottomMenu.bookCity1Icon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "bookcity_normal"));
            bottomMenu.bookMineIcon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "user_normal"));
            bottomMenu.titleBookcase.setTextColor(colorNormal);
            bottomMenu.titleLabelTwo.setTextColor(colorPress);
            bottomMenu.titleLabelThree.setTextColor(colorNormal);
            bottomMenu.titleLabelFour.setTextColor(colorNormal);
        } else if (menuType == EBookActivity.menuType.my) {
            bottomMenu.bookcaseIcon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "bookcase_normal"));
            bottomMenu.bookCityIcon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "img_select_normal"));
            bottomMenu.bookCity1Icon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "bookcity_normal"));
            bottomMenu.bookMineIcon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "user_press"));
            bottomMenu.titleBookcase.setTextColor(colorNormal);
            bottomMenu.titleLabelTwo.setTextColor(colorNormal);
            bottomMenu.titleLabelThree.setTextColor(colorNormal);
            bottomMenu.titleLabelFour.setTextColor(colorPress);
        } else if (menuType == EBookActivity.menuType.bookSelect) {
            bottomMenu.bookcaseIcon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "bookcase_normal"));
            bottomMenu.bookCityIcon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "img_select_normal"));
            bottomMenu.bookCity1Icon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "bookcity_press"));
            bottomMenu.bookMineIcon.setBackgroundResource(ResourceUtil
                    .getDrawableId(this, "user_normal"));
            bottomMenu.titleBookcase.setTextColor(colorNormal);
            bottomMenu.titleLabelTwo.setTextColor(colorNormal);
            bottomMenu.titleLabelThree.setTextColor(colorPress);
            bottomMenu.titleLabelFour.setTextColor(colorNormal);
        }
    }

    public void showFragment(menuType menuType) {
        // 开启一个Fragment事务
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideAllFragments(transaction);

        if (menuType == EBookActivity.menuType.bookCase) {
            if (bookCaseFragment != null) {
                transaction.show(bookCaseFragment);
            } else {
                bookCaseFragment = new EBookCase();
                // All four fragments are added to the same "content" container, one at a time as
                // each tab is first opened.
                transaction.add(ResourceUtil.getIdResId(this, "content"), bookCaseFragment);
            }
        } else if (menuType == EBookActivity.menuType.bookSelect) {
            if (bookSelectFragment != null) {
                transaction.show(bookSelectFragment);
            } else {
                bookSelectFragment = new EBookCity();
                bookSelectFragment.setMenuType(menuStoreTypeKey);
                transaction.add(ResourceUtil.getIdResId(this, "content"), bookSelectFragment);
            }
        } else if (menuType == EBookActivity.menuType.bookCity) {
            if (bookCityFragment != null) {
                transaction.show(bookCityFragment);
            } else {
                bookCityFragment = new EBookCity();
                bookCityFragment.setMenuType(menuTypeKey);
                transaction.add(ResourceUtil.getIdResId(this, "content"), bookCityFragment);
            }
        } else if (menuType == EBookActivity.menuType.my) {
            if (myFragment != null) {
                transaction.show(myFragment);
            } else {
                myFragment = new EBookUser();
                transaction.add(ResourceUtil.getIdResId(this, "content"), myFragment);
            }
        }

        bookcaseDirty = false;
        // commitAllowingStateLoss commits without throwing even if the activity state has already
        // been saved.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Only fragments created so far are hidden; null ones are skipped.
     */
    public void hideAllFragments(FragmentTransaction transaction) {
        if (bookCaseFragment != null) {
            transaction.hide(bookCaseFragment);
        }
        if (bookSelectFragment != null) {
            transaction.hide(bookSelectFragment);
        }

        if (myFragment != null) {
            transaction.hide(myFragment);
        }
        if (bookCityFragment != null) {
            transaction.hide(bookCityFragment);
        }
    }


    /**
     * super is not called, so this activity writes nothing into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Any exception, including a null content or imageUrl failing at length(), is caught and
     * printed.
     */
    public static void shareContent(String title, String imageUrl, String content, String toUrl, Activity activity) {
        try {
            ShareSDK.initSDK(activity);
            OnekeyShare onekeyShare = new OnekeyShare();
            // Content is cut to its first 140 characters; a 200-character intro keeps characters 0
            // to 139 and is used as both the text and the comment.
            if (content.length() > 140) {
                content = content.substring(0, 140);
            }
            onekeyShare.disableSSOWhenAuthorize();
            onekeyShare.setTitle(title);
            onekeyShare.setTitleUrl(toUrl);
            onekeyShare.setText(content);
            // An empty image URL falls back to the local icon file, which is null if
            // prepareShareIcon failed.
            if (imageUrl.length() > 0) {
                onekeyShare.setImageUrl(imageUrl);
            } else {
                onekeyShare.setImagePath(iconPath);
            }
            onekeyShare.setUrl(toUrl);
            onekeyShare.setComment(content);
            // The site name is the app_name string resource.
            onekeyShare.setSite(activity.getResources().getString(ResourceUtil.getStringId(activity, "app_name")));
            onekeyShare.setSiteUrl(toUrl);
            onekeyShare.show(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建本地分享图片
     */
    private void prepareShareIcon() {
        try {
            // Uses the external storage root when it is mounted and exists, and otherwise the
            // app's internal files directory, in both cases as icon.png.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && Environment.getExternalStorageDirectory().exists()) {
                iconPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/icon.png";
            } else {
                iconPath = this.getApplication().getFilesDir().getAbsolutePath() + "/icon.png";
            }

            File file = new File(iconPath);
            // An empty file is what a failed first run leaves, so it is written again.
            if (!file.exists() || file.length() == 0) {
                file.createNewFile();
                Bitmap pic = BitmapFactory.decodeResource(getResources(),
                        ResourceUtil.getDrawableId(this, "icon"));
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    pic.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    // The stream is closed even if compress throws; that exception then reaches
                    // the outer catch.
                    fos.close();
                }

            }
        } catch (Exception e) {
            StatisticUtil.sendEvent(this, StatisticUtil.catchCrash, "创建本地图片：" + e.getMessage());
            // On any failure the path is cleared so that shareContent does not point at a
            // half-written file.
            iconPath = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the share SDK that shareContent initialises.
        ShareSDK.stopSDK(this);
        SpotManager.getInstance(this).destroy();
        Log.e(logTag, "EBookActivity onDestroy");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back get the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        long curBackPressTime = System.currentTimeMillis();
        // Before the main view is loaded, back is consumed without recording the press time.
        if (!mainLoaded) {
            return true;
        }

        // For example, presses at 10000 and 11500 ms: the first shows the toast and records 10000,
        // and the second is 1500 ms later, within 2000, so the app exits.
        if ((curBackPressTime - lastBackPressTime) > 2000) {
            MyToast.showToast(this, "再按一次退出程序");
            lastBackPressTime = curBackPressTime;

            return true;
        }

        // Clears the stored setGetTopMenu flag before the process ends.
        SharedPreferencesUtils.setGetTopMenu(this, false);

        System.gc();
        // System.exit ends the process, so the return below is never reached in practice.
        System.exit(0);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EbookApplication.getInstance();
        // Repeats the application start call each time the activity resumes, not only in onCreate.
        EbookApplication.onAppStart(this);
    }

}
