/*
 * Stand-in for the ad SDK's xa.qwe.core.ReflectNames (the SDK is not available here).
 * Supplies the class and method names the shell (SpotManager, SplashViewSettings, VideoActivity)
 * reaches by reflection; here they name the stand-in SDK's own classes in this package.
 */
package xa.qwe.core;

public final class ReflectNames {

    private ReflectNames() {
    }

    public static String spotManagerClass() {
        return SpotDelegate.class.getName();
    }

    public static String getInstanceMethod() {
        return "getInstance";
    }

    public static String splashViewMethod() {
        return "getSplashView";
    }

    public static String showMethod() {
        return "show";
    }

    public static String showSplashMethod() {
        return "showSplash";
    }

    public static String destroyMethod() {
        return "destroy";
    }

    public static String setEnabledMethod() {
        return "setEnabled";
    }

    public static String setAdClassMethod() {
        return "setAdClass";
    }

    public static String setContainerMethod() {
        return "setContainer";
    }

    public static String videoActivityClass() {
        return VideoProxy.class.getName();
    }
}
