/*
 * Stand-in for the share SDK's cn.sharesdk.framework.ShareSDK (the SDK is not available here).
 * There are no share platforms to set up; OnekeyShare hands the text to the system share sheet.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public final class ShareSDK {

    private static boolean started;

    private ShareSDK() {
    }

    public static void initSDK(Context context) {
        if (!started) {
            started = true;
            Log.i("ShareSDK", "share stand-in started");
        }
    }

    public static void stopSDK(Context context) {
        if (started) {
            started = false;
            Log.i("ShareSDK", "share stand-in stopped");
        }
    }
}
