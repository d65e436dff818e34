/*
 * Stand-in for the ad SDK's xa.qwe.core.BaseManager (the SDK is not available here).
 * The base of the shell's managers (SpotManager): it only holds the context they pass on.
 */
package xa.qwe.core;

import android.content.Context;

public abstract class BaseManager {

    /**
     * The application context, so the process-wide managers do not hold on to an activity.
     */
    protected Context context;

    public BaseManager(Context context) {
        this.context = context.getApplicationContext();
    }
}
