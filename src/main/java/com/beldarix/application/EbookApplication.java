/*
 * Sets up crash reporting and activity tracking when the process starts, and holds process-wide
 * objects: a lazily created Volley RequestQueue and lazily built settings. A started-activity
 * counter tracks moves between foreground and background. The time is saved on going to the
 * background, and a return after at least five minutes launches AdsPageActivity. Activities are
 * recorded both in activityInfos here and in BookActivityManager.
 */
package com.beldarix.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.beldarix.activity.AdsPageActivity;
import com.beldarix.read.ReadSettings;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.UpdateApkUtil;
import com.beldarix.utils.UserSettings;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class EbookApplication extends Application {
    /**
     * Set in onCreate and null before it, so getInstance and Cookies depend on onCreate having
     * run.
     */
    private static EbookApplication instance;
    public static String appKey = "YOUR_APP_KEY";
    private RequestQueue requestQueue;
    /**
     * Newest first, since onActivityCreated pushes each entry to the front.
     */
    private LinkedList<ActivityInfo> activityInfos = new LinkedList<ActivityInfo>();
    public float scale = 0;
    public boolean isReady = false;
    public Map<String, Integer> valueMap;
    /**
     * Number of activities between onStart and onStop; 0 means none is visible.
     */
    public int startedActivityCount = 0;

    public static synchronized EbookApplication getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on the application context, so the queue does not hold on to an activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        valueMap = new HashMap<String, Integer>();
        CrashReport.initCrashReport(getApplicationContext());
        UpdateApkUtil.deleteOldApk(this);
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // Saving the time at launch makes the first onActivityStarted see an elapsed time near 0,
        // so no ad page opens on a fresh start.
        saveLastExitTime(this);
    }

    /**
     * Settings built on first access with the application instance and then shared, so first
     * access must come after onCreate.
     */
    public static class Cookies {
        private static ReadSettings readSettings;
        private static UserSettings userSettings;

        public static ReadSettings getReadSettings() {
            if (readSettings == null) {
                readSettings = new ReadSettings(EbookApplication.getInstance());
            }
            return readSettings;
        }

        public static UserSettings getUserSettings() {
            if (userSettings == null) {
                userSettings = new UserSettings(EbookApplication.getInstance());
            }
            return userSettings;
        }

        /**
         * The reader menu's settings are the same object the page and the list read.
         */
        public static ReadSettings getReadConfig() {
            return getReadSettings();
        }

        /**
         * Page-turn and full-screen flags live in UserSettings.
         */
        public static UserSettings getPageConfig() {
            return getUserSettings();
        }
    }

    public void addToRequestQueue(Request<?> req, String tag) {
        // An empty or null tag becomes VolleyPatterns, so all such requests can be cancelled
        // together with cancelRequests("VolleyPatterns").
        req.setTag(TextUtils.isEmpty(tag) ? "VolleyPatterns" : tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        getRequestQueue().add(req);
    }

    public void cancelRequests(Object tag) {
        // Nothing to cancel if the queue was never created.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    public static void onAppStart(Activity activity) {
    }

    Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activityInfos != null && activity != null) {
                activityInfos.offerFirst(new ActivityInfo(activity, 1));
            }
            BookActivityManager.getInstance().addActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the first activity started from the background checks the gap. Example: the app
            // was left at time T and an activity starts at T plus 360000 ms; 360000 >= 300000, so
            // the time is reset and AdsPageActivity starts in a new task.
            if (startedActivityCount == 0) {
                long switchBgTime = SharedPreferencesUtils.getSwitchBgTime(activity);
                if (new Date(System.currentTimeMillis()).getTime() - switchBgTime >= 300000) {
                    saveLastExitTime(activity);
                    Intent intent = new Intent(activity, AdsPageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
            // Incremented after the check, so the comparison with 0 detects the return from the
            // background.
            startedActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Reaching 0 means the app went to the background; the time saved here is what the
            // next start compares against.
            startedActivityCount--;
            if (startedActivityCount == 0) {
                saveLastExitTime(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activityInfos != null && activity != null) {
                ActivityInfo activityInfo = findActivityInfo(activity);
                if (activityInfo != null) {
                    activityInfos.remove(activityInfo);
                }
            }
            // Keeps BookActivityManager's list in step with the activities that still exist.
            BookActivityManager.getInstance().removeActivity(activity);

        }
    };

    private void saveLastExitTime(Context context){
        SharedPreferencesUtils.setSwitchBgTime(context, new Date(System.currentTimeMillis()).getTime());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        clearActivities();
    }

    public void clearActivities() {
        if (activityInfos != null) {
            // Callbacks are detached while the list is walked and cleared, then attached again, so
            // activities created later are still tracked.
            unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            for (ActivityInfo activityInfo : activityInfos) {
                if (activityInfo != null && activityInfo.activity != null) {
                    try {
                        activityInfo.activity.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            activityInfos.clear();
            registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * Matches by equals on the activity and returns the first matching entry, or null.
     */
    private ActivityInfo findActivityInfo(Activity activity) {
        if (activity != null && activityInfos != null) {
            for (ActivityInfo activityInfo : activityInfos) {
                if (activityInfo != null && activity.equals(activityInfo.activity)) {
                    return activityInfo;
                }
            }
        }
        return null;
    }

    /**
     * Entry of activityInfos; state is set to 1 when an activity is created.
     */
    class ActivityInfo {
        Activity activity;
        int state;

        ActivityInfo(Activity activity, int state) {
            this.activity = activity;
            this.state = state;
        }
    }
}
