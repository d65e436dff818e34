/*
 * A process-wide singleton that forwards interstitial and splash calls to a manager object loaded
 * by reflection. Each public call first runs initReflection, which loads the class and gets its
 * instance from a static factory that takes a Context. Failures there are swallowed, so later
 * calls fail silently. showSplash registers the listener in CallbackHolder, gives the delegate's
 * splash view to the settings, then shows it. destroy releases the delegate and clears the
 * singleton, so the next getInstance builds a new one.
 */
package xa.qwe.xz.normal.spot;

import android.content.Context;

import xa.qwe.core.BaseManager;
import xa.qwe.core.CallbackHolder;
import xa.qwe.core.ReflectNames;
import xa.qwe.core.ReflectionUtils;

/**
 * 插屏广告管理类
 */
public final class SpotManager extends BaseManager {


    /**
     * Set by getInstance and cleared by destroy.
     */
    private static SpotManager instance;

    private Object managerObject;
    private Class managerClass;

    private SpotManager(Context context) {
        super(context);
    }

    /**
     * The context from the first call is kept, and later contexts are ignored until destroy.
     */
    public static synchronized SpotManager getInstance(Context context) {
        if (instance == null) {
            instance = new SpotManager(context);
        }
        return instance;
    }

    /**
     * Each step runs only while its field is null, so repeated calls do no extra work and a failed
     * load is retried on the next call.
     */
    private void initReflection() {
        try {
            if (managerClass == null) {
                managerClass = ReflectionUtils.loadClass(ReflectNames.spotManagerClass());
            }
            if (managerObject == null) {
                managerObject = ReflectionUtils.invokeStatic(managerClass.getName(), ReflectNames.getInstanceMethod(), new Class[]{Context.class}, new Object[]{context});
            }
        } catch (Exception e) {

        }
    }

    private Object fetchDelegate() {
        Object result = null;
        try {
            initReflection();
            // Returns null when the class or instance could not be obtained or when the call
            // fails.
            result = ReflectionUtils.invoke(managerClass, ReflectNames.splashViewMethod(), null, managerObject, null);
        } catch (Exception e) {

        }
        return result;
    }

    public void show() {
        try {
            initReflection();
            ReflectionUtils.invoke(managerClass, ReflectNames.showMethod(), null, managerObject, null);
        } catch (Exception e) {

        }
    }

    /**
     * 开屏广告接入
     * @param context  上下文
     * @param splashViewSettings 开屏广告设置
     * @param spotListener  广告状态监听器
     */
    public void showSplash(Context context, SplashViewSettings splashViewSettings, SpotListener spotListener) {
        try {
            // Uses the manager's stored context, not the argument, which is only passed to the
            // delegate's show call.
            CallbackHolder.getInstance().setContext(this.context);
            CallbackHolder.getInstance().setSpotListener(spotListener);
            initReflection();
            // Settings must be applied before showing. A null settings argument, like a delegate
            // that fails to load, ends in the listener's error callback below.
            splashViewSettings.setSplashView(fetchDelegate());
            ReflectionUtils.invoke(managerClass, ReflectNames.showSplashMethod(),
                    new Class[]{Context.class, Object.class},
                    managerObject,
                    new Object[]{context, splashViewSettings.getSplashView()});
        } catch (Exception e) {
            // 2: the ad is not ready; the host goes on to its own splash.
            if (spotListener != null) {
                spotListener.onSpotError(2);
            }
        }
    }

    public void destroy() {
        try {
            initReflection();
            ReflectionUtils.invoke(managerClass, ReflectNames.destroyMethod(), null, managerObject, null);
        } catch (Exception e) {

        }
        if (managerClass != null) {
            managerClass = null;
        }
        if (managerObject != null) {
            managerObject = null;
        }
        if (instance != null) {
            instance = null;
        }
    }

}
