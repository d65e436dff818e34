/*
 * An activity shell that hands its lifecycle to a proxy object created by reflection. onCreate
 * builds the proxy with this activity as its argument and forwards the saved bundle. Each later
 * lifecycle callback and the back press are forwarded by method name to the proxy, after the
 * superclass call where there is one. Forwarding errors are ignored, so if the proxy was never
 * created these callbacks do nothing.
 */
package xa.qwe.xz.normal.video;

import android.app.Activity;
import android.os.Bundle;

import xa.qwe.core.ReflectNames;
import xa.qwe.core.ReflectionUtils;
import xa.qwe.core.SdkInitializer;
import xa.qwe.xz.ActivityMethodNames;

public class VideoActivity extends Activity {

    private Class proxyClass;
    private Object proxyObject;

    @Override
    public void onBackPressed() {
        try {
            // There is no super call, so back navigation is left entirely to the proxy.
            ReflectionUtils.invoke(proxyClass, "onBackPressed", null, proxyObject, null);
        } catch (Throwable th) {

        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The SDK is initialized before the proxy is constructed. If any step fails, the activity
        // closes, since nothing would show and back would do nothing.
        try {
            SdkInitializer.getInstance(this).init();
            proxyObject = ReflectionUtils.newInstance(ReflectNames.videoActivityClass(), new Class[]{Activity.class}, new Object[]{this});
            // The class is kept so each later callback can look up its method on it.
            proxyClass = proxyObject.getClass();
            ReflectionUtils.invoke(proxyClass, ActivityMethodNames.onCreateMethod(), new Class[]{Bundle.class}, proxyObject, new Object[]{bundle});
        } catch (Throwable e) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The activity's own teardown runs before the proxy is told.
        super.onDestroy();
        try {
            ReflectionUtils.invoke(proxyClass, ActivityMethodNames.onDestroyMethod(), null, proxyObject, null);
        } catch (Throwable th) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            ReflectionUtils.invoke(proxyClass, ActivityMethodNames.onPauseMethod(), null, proxyObject, null);
        } catch (Throwable th) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            ReflectionUtils.invoke(proxyClass, ActivityMethodNames.onResumeMethod(), null, proxyObject, null);
        } catch (Throwable th) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            ReflectionUtils.invoke(proxyClass, ActivityMethodNames.onStartMethod(), null, proxyObject, null);
        } catch (Throwable th) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            ReflectionUtils.invoke(proxyClass, ActivityMethodNames.onStopMethod(), null, proxyObject, null);
        } catch (Throwable th) {

        }
    }
}
