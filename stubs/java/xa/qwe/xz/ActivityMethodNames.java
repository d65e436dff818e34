/*
 * Stand-in for the ad SDK's xa.qwe.xz.ActivityMethodNames (the SDK is not available here).
 * The lifecycle method names VideoActivity forwards to its proxy by reflection.
 */
package xa.qwe.xz;

public final class ActivityMethodNames {

    private ActivityMethodNames() {
    }

    public static String onCreateMethod() {
        return "onCreate";
    }

    public static String onDestroyMethod() {
        return "onDestroy";
    }

    public static String onPauseMethod() {
        return "onPause";
    }

    public static String onResumeMethod() {
        return "onResume";
    }

    public static String onStartMethod() {
        return "onStart";
    }

    public static String onStopMethod() {
        return "onStop";
    }
}
