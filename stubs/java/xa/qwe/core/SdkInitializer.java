/*
 * Stand-in for the ad SDK's xa.qwe.core.SdkInitializer (the SDK is not available here).
 * Records that the SDK was set up (AdManager's init, VideoActivity); it loads nothing.
 */
package xa.qwe.core;

import android.content.Context;
import android.util.Log;

public final class SdkInitializer {

    private static SdkInitializer instance;

    private final Context context;
    private boolean initialized;

    private SdkInitializer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SdkInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new SdkInitializer(context);
        }
        return instance;
    }

    public void init() {
        if (!initialized) {
            initialized = true;
            Log.i(SpotDelegate.TAG, "ad SDK stand-in initialised for " + context.getPackageName() + " (no ads are served)");
        }
    }

    boolean isInitialized() {
        return initialized;
    }
}
