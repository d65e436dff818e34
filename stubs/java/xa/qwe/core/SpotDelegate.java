/*
 * Stand-in for the ad SDK's internal splash manager, the class SpotManager reaches by reflection
 * (named by ReflectNames). There are no ads here: every splash request ends in
 * SpotListener.onSpotError, delivered through CallbackHolder, so the app goes on to its own splash.
 */
package xa.qwe.core;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

public final class SpotDelegate {

    static final String TAG = "AdSdkStandIn";

    /** Error codes as the app reads them: 1 no ad, 2 not ready, 4 container not visible. */
    private static final int ERROR_NO_AD = 1;
    private static final int ERROR_NOT_READY = 2;
    private static final int ERROR_CONTAINER = 4;

    private static SpotDelegate instance;

    private final Context context;
    private SplashView splashView;

    private SpotDelegate(Context context) {
        this.context = context;
    }

    public static synchronized SpotDelegate getInstance(Context context) {
        if (instance == null) {
            instance = new SpotDelegate(context);
        }
        return instance;
    }

    public Object getSplashView() {
        if (splashView == null) {
            splashView = new SplashView();
        }
        return splashView;
    }

    public void showSplash(Context context, Object splashView) {
        int code;
        if (!SdkInitializer.getInstance(this.context).isInitialized()) {
            code = ERROR_NOT_READY;
        } else if (!(splashView instanceof SplashView) || ((SplashView) splashView).container == null) {
            code = ERROR_CONTAINER;
        } else {
            code = ERROR_NO_AD;
        }
        Log.i(TAG, "splash requested: no ad available, error " + code);
        CallbackHolder.getInstance().postSpotError(code);
    }

    public void destroy() {
        CallbackHolder.getInstance().release();
        splashView = null;
        synchronized (SpotDelegate.class) {
            instance = null;
        }
    }

    /**
     * The splash view object SplashViewSettings configures by reflection.
     */
    public static final class SplashView {
        private boolean enabled = true;
        private Class adClass;
        private ViewGroup container;
        private ViewGroup.LayoutParams layoutParams;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setAdClass(Class adClass) {
            this.adClass = adClass;
        }

        public void setContainer(ViewGroup container, ViewGroup.LayoutParams layoutParams) {
            this.container = container;
            this.layoutParams = layoutParams;
        }
    }
}
