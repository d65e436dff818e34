/*
 * Collects splash options (ad class, container with optional layout params, enabled flag) and
 * pushes them onto a delegate object by reflection. The setters only record values; nothing
 * reaches the delegate until setSplashView stores it and then applies enabled, ad class and
 * container, in that order. Setter calls made after setSplashView are not forwarded to the
 * delegate.
 */
package xa.qwe.xz.normal.spot;

import android.view.ViewGroup;

import xa.qwe.core.ReflectNames;
import xa.qwe.core.ReflectionUtils;

public class SplashViewSettings {

    private Class adClass;
    private ViewGroup container;
    private Object splashView;
    private boolean enabled;
    private ViewGroup.LayoutParams layoutParams;

    public SplashViewSettings() {
        initDefaults();
    }


    /**
     * The method is looked up on the delegate's runtime class. Any exception, including the one
     * from a null delegate, is swallowed and gives null.
     */
    private Object invoke(String name, Class[] clses, Object object, Object[] args) {
        Object result = null;
        try {
            result = ReflectionUtils.invoke(splashView.getClass(), name, clses, object, args);
        } catch (Exception e) {

        }
        return result;
    }


    /**
     * The splash stays enabled unless setEnabled(false) is called before the delegate is set.
     */
    private void initDefaults() {
        enabled = true;
    }

    private void applyEnabled() {
        invoke(ReflectNames.setEnabledMethod(), new Class[]{boolean.class}, splashView, new Object[]{enabled});
    }

    private void applyAdClass() {
        invoke(ReflectNames.setAdClassMethod(), new Class[]{Class.class}, splashView, new Object[]{adClass});
    }

    private void applyContainer() {
        invoke(ReflectNames.setContainerMethod(), new Class[]{ViewGroup.class, ViewGroup.LayoutParams.class}, splashView, new Object[]{container, layoutParams});
    }

    protected Object getSplashView() {
        return splashView;
    }

    public SplashViewSettings setContainer(ViewGroup container) {
        return setContainer(container, null);
    }

    public SplashViewSettings setContainer(ViewGroup container, ViewGroup.LayoutParams layoutParams) {
        this.container = container;
        this.layoutParams = layoutParams;
        return this;
    }

    public SplashViewSettings setAdClass(Class clazz) {
        this.adClass = clazz;
        return this;
    }

    protected void setSplashView(Object splashView) {
        this.splashView = splashView;
        applyEnabled();
        applyAdClass();
        applyContainer();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
