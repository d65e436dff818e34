/*
 * Stand-in for the ad SDK's video-ad activity proxy that VideoActivity builds by reflection
 * (named by ReflectNames). There are no video ads here, so the host activity closes at once.
 */
package xa.qwe.core;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public final class VideoProxy {

    private final Activity activity;

    public VideoProxy(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle bundle) {
        Log.i(SpotDelegate.TAG, "video ad requested: no ad available");
        activity.finish();
    }
}
