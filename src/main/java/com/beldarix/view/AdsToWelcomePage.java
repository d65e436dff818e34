/*
 * Shows a splash ad on a welcome screen once the needed permissions are in place, and reports how
 * it went. showSplash stores the context, source string and container in fields. It then calls
 * loadSpot directly on systems below API 23 or when permissionHelper says every permission is
 * granted; otherwise it asks for them and waits for onAllPermissionsGranted to call loadSpot.
 * loadSpot hands a SplashViewSettings, with this object as listener, to SpotManager, whose
 * callbacks then read the stored fields. The one shared instance means each showSplash call
 * overwrites the fields that later callbacks use, so it must run before any of them fire.
 */
package com.beldarix.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.dmand.bookapp.R;
import com.beldarix.activity.EBookActivity;
import com.beldarix.utils.PermissionHelper;

import xa.qwe.xz.normal.spot.SplashViewSettings;
import xa.qwe.xz.normal.spot.SpotListener;
import xa.qwe.xz.normal.spot.SpotManager;

/**
 * 有米开屏广告的实现类，用于欢迎页展示开屏广告
 * 实现思路：
 * 1.首先判断是否已获得所需的权限；
 * 2.获得权限后加载开屏广告，通过SpotListener回调展示成功、展示失败、关闭和点击的信息；
 * 3.广告展示成功时显示广告容器；展示失败时通过adLaunchFailListener通知调用方。
 */

public class AdsToWelcomePage implements SpotListener {
    private final String tag = "book";

    /**
     * Public and also set through setLaunchFailListener; it may stay null, which onSpotError
     * checks before using it.
     */
    public adLaunchFailListener launchFailListener; //用于广告加载失败的监听

    /**
     * @param launchFailListener 加载广告失败监听接口，主要用于在广告加载失败时，展示启动页的主界面内容
     */
    public void setLaunchFailListener(adLaunchFailListener launchFailListener) {
        this.launchFailListener = launchFailListener;
    }

    /**
     * 单例模式
     */
    private static class SingletonHolder {
        /**
         * Created when getInstance first touches SingletonHolder; JVM class initialization makes
         * that happen once, even across threads.
         */
        private static AdsToWelcomePage instance = new AdsToWelcomePage();
    }

    /**
     * @return 返回开屏广告展示的单例对象
     */
    public static AdsToWelcomePage getInstance() {
        return AdsToWelcomePage.SingletonHolder.instance;
    }

    /**
     * 根据系统版本和是否有读写手机等权限去申请权限相关
     *
     * @param permissionHelper 权限申请的主类
     * @param context          上下文
     * @param adContainer      广告展示的容器
     * @param source           广告的来源
     */
    public void showSplash(PermissionHelper permissionHelper, Context context, RelativeLayout adContainer, String source) {
        // These fields must be set before loadSpot runs, since loadSpot reads source and
        // adContainer and the spot callbacks read context and adContainer.
        this.context = context;
        this.source = source;
        this.adContainer = adContainer;

        // 权限申请回调接口
        permissionHelper.setOnApplyPermissionListener(new PermissionHelper.OnApplyPermissionListener() {
            // 成功获取到应用运行需要的所有权限
            @Override
            public void onAllPermissionsGranted() {
                Log.i(tag, "All of requested permissions has been granted, so run app logic.");
                loadSpot(context);
            }
        });
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d(tag, "The api level of system is lower than 23, so run app logic directly.");
            // 如果系统版本低于23，直接跑应用的逻辑
            loadSpot(context);
        } else {
            // 如果权限全部申请了，那就直接跑应用逻辑
            if (permissionHelper.isAllRequestedPermissionGranted()) {
                Log.d(tag, "All of requested permissions has been granted, so run app logic directly.");
                loadSpot(context);
            } else {
                // 如果还有权限未申请，执行申请权限逻辑
                Log.i(tag, "Some of requested permissions hasn't been granted, so apply permissions first.");
                permissionHelper.applyPermissions();
            }
        }
    }

    // 有米相关属性
    private SplashViewSettings splashSettings; // 开屏展示配置类
    private RelativeLayout adContainer;        // 广告条的容器

    // 上下文参数
    private Context context;
    private String source;

    // 开屏广告展示成功
    @Override
    public void onSpotStatus(boolean status) {
        Log.d(tag, "开屏展示成功");
        // The container is made visible only on a successful show, and the enter animation uses
        // the context stored by showSplash.
        adContainer.setVisibility(View.VISIBLE);
        adContainer.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_splash_enter));
        StatService.onEvent(context, "YoumiSpotShowSuccess", "pass", 1);
    }

    // 开屏广告展示失败
    @Override
    public void onSpotError(int errorCode) {
        // The fail listener is told first, for every error code, so the caller can show its own
        // welcome content; the switch below only logs.
        if (launchFailListener != null) {
            launchFailListener.onLaunchFailed();
        }
        Log.d(tag, "开屏展示失败");
        // Unlike the other events, this one passes the error code in the last argument where they
        // pass 1; codes outside 0 to 4 get no log line below.
        StatService.onEvent(context, "YoumiSpotShowFailed", "pass", errorCode);
        switch (errorCode) {
            case 0:
                Log.e(tag, "无网络");//当前网络不可用
                break;
            case 1:
                Log.e(tag, "无广告");//请求没有广告
                break;
            case 2:
                Log.e(tag, "资源还没准备好");//广告资源尚未准备完毕
                break;
            case 3:
                Log.e(tag, "展示间隔限制");//此时不能展示广告
                break;
            case 4:
                Log.e(tag, "控件处在不可见状态");//广告的父控件状态不可见
                break;
        }
    }

    // 开屏广告关闭
    @Override
    public void onSpotClose() {
        StatService.onEvent(context, "YoumiSpotClosed", "pass", 1);
    }

    // 开屏广告被点击
    @Override
    public void onSpotClick() {
        StatService.onEvent(context, "YoumiSpotClicked", "pass", 1);
    }

    /**
     * 加载并展示开屏广告
     *
     * @param context 上下文
     */
    private void loadSpot(Context context) {
        splashSettings = new SplashViewSettings();
        // Only source "welcome_ads" picks EBookActivity as the class set on the settings; any
        // other source, null included, gets the base Activity class.
        splashSettings.setAdClass("welcome_ads".equals(source) ? EBookActivity.class : Activity.class);      //设置开屏结束后跳转的Activity
        splashSettings.setEnabled(false);
        splashSettings.setContainer(adContainer);             //设置展示开屏广告的容器
        // getInstance gets the parameter while showSplash gets the field; both hold the same
        // context when reached through showSplash.
        SpotManager.getInstance(context).showSplash(this.context, splashSettings, this);
    }

    public void releaseSpot(Context context) {
        SpotManager.getInstance(context).destroy();
    }

    //广告加载失败
    public interface adLaunchFailListener {
        /**
         * 加载广告失败的回调
         */
        void onLaunchFailed();
    }
}
