/*
 * Keeps a process-wide list of live activities so they can be finished together, and offers
 * helpers to quit the app and to open the next screen with a fixed transition. EbookApplication's
 * lifecycle callbacks fill and prune the list, calling addActivity on creation and removeActivity
 * on destruction.
 */
package com.beldarix.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.beldarix.activity.BaseActivity;
import com.beldarix.utils.ResourceUtil;

import java.lang.reflect.Method;
import java.util.LinkedList;

public class BookActivityManager {

    private LinkedList<Activity> activities;

    /**
     * Created lazily by the first getInstance call.
     */
    private static BookActivityManager instance = null;

    private BookActivityManager() {
        activities = new LinkedList<Activity>();
    }

    public static BookActivityManager getInstance() {
        if (instance == null) {
            instance = new BookActivityManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        if (activities != null && activities.indexOf(activity) >= 0) {
            activities.remove(activity);
        }
    }

    public void finishAll() {
        // poll removes each activity before finishing it, so the loop ends without waiting for
        // destruction; the later removeActivity call then finds nothing to remove.
        while (activities.size() != 0) {
            activities.poll().finish();
        }
    }

    public void exitApp(BaseActivity activity){
        // Finishes every tracked activity, clears all notifications, calls killBackgroundProcesses
        // for this package through reflection, then ends the process. If any step throws, the
        // trace is printed and System.exit is not reached.
        try{
            finishAll();
            NotificationManager manager = (NotificationManager) activity
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();// 清除通知栏
            ActivityManager activityMan = (ActivityManager) activity
                    .getSystemService(Context.ACTIVITY_SERVICE);
            Class<?> activityClass = activityMan.getClass();
            // 反射调用killBackgroundProcesses
            Method killBackgroundProcesses;
            // 参数类型
            killBackgroundProcesses = activityClass.getDeclaredMethod("killBackgroundProcesses",
                    String.class);
            killBackgroundProcesses.setAccessible(true);
            killBackgroundProcesses.invoke(activityMan, activity.getPackageName());
            System.exit(0);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 开启下一个页面
     *
     * @param targetIntent
     */
    public void startNextActivity(Activity activity, Intent targetIntent) {
        if (targetIntent != null) {
            activity.startActivity(targetIntent);
        }
        // The open_next/close_main transition is applied even when targetIntent is null.
        activity.overridePendingTransition(ResourceUtil.getAnimId(activity, "open_next"), ResourceUtil.getAnimId(activity, "close_main"));
    }
}
