/*
 * Stand-in for the ad SDK's xa.qwe.core.ReflectionUtils (the SDK is not available here).
 * Plain java.lang.reflect helpers; every failure is thrown to the caller, which catches it.
 */
package xa.qwe.core;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    /**
     * @param types null for a method without parameters
     */
    public static Object invoke(Class<?> cls, String methodName, Class<?>[] types, Object target, Object[] args) throws Exception {
        return cls.getMethod(methodName, types).invoke(target, args);
    }

    public static Object invokeStatic(String className, String methodName, Class<?>[] types, Object[] args) throws Exception {
        return invoke(loadClass(className), methodName, types, null, args);
    }

    public static Object newInstance(String className, Class<?>[] types, Object[] args) throws Exception {
        return loadClass(className).getConstructor(types).newInstance(args);
    }
}
