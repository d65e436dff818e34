/*
 * Stand-in for the ad SDK's entry class xa.qwe.xz.AdManager (the SDK is not available here).
 * a(Context) is the process-wide accessor, a(appId, appSecret, testMode, logEnabled) the SDK set-up
 * WelcomeActivity runs at launch. The stand-in keeps the values and serves no ads.
 */
package xa.qwe.xz;

import android.content.Context;
import android.util.Log;

import xa.qwe.core.SdkInitializer;

public final class AdManager {

    private static AdManager instance;

    private final Context context;
    private String appId;
    private String appSecret;
    private boolean testMode;
    private boolean logEnabled;

    private AdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdManager a(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }

    public void a(String appId, String appSecret, boolean testMode, boolean logEnabled) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.testMode = testMode;
        this.logEnabled = logEnabled;
        SdkInitializer.getInstance(context).init();
        if (logEnabled) {
            Log.i("AdSdkStandIn", "AdManager init, test mode " + testMode);
        }
    }
}
