/*
 * Stand-in for the ad SDK's xa.qwe.core.CallbackHolder (the SDK is not available here).
 * SpotManager.showSplash registers its SpotListener here; the stand-in SDK (SpotDelegate) reports
 * the outcome of a splash request through it, on the main thread, as the SDK would after its request.
 */
package xa.qwe.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import xa.qwe.xz.normal.spot.SpotListener;

public final class CallbackHolder {

    private static CallbackHolder instance;

    private Context context;
    private SpotListener spotListener;

    private CallbackHolder() {
    }

    public static synchronized CallbackHolder getInstance() {
        if (instance == null) {
            instance = new CallbackHolder();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpotListener(SpotListener spotListener) {
        this.spotListener = spotListener;
    }

    /**
     * Posts the error to the listener registered now; a listener released before the post runs
     * (see {@link #release()}) gets nothing.
     */
    void postSpotError(final int code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SpotListener listener = spotListener;
                if (listener != null) {
                    listener.onSpotError(code);
                }
            }
        });
    }

    /**
     * Drops the listener and context (the splash manager was destroyed).
     */
    void release() {
        spotListener = null;
        context = null;
    }
}
