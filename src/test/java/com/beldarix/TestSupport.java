package com.beldarix;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.beldarix.utils.ResourceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stub.server.StubServer;

/** What the tests share: the stand-in server with a fresh state, and the main looper run as real time passes. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stand-in server with an empty state directory, and empties the app's own files. */
    public static StubServer freshServer() throws Exception {
        StubServer.stop();
        delete(new File("/data/data/com.dmand.bookapp"));
        File dir = Files.createTempDirectory("stub-state").toFile();
        dir.deleteOnExit();
        return StubServer.start(dir);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /** Runs the main looper for ms of real time (the app's timers and network threads post to it). */
    public static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; fails after ms. */
    public static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The next activity the app started, of the given class, or null. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Starts the activity the app asked for, as the system would. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> V view(Activity activity, String id) {
        return (V) activity.findViewById(ResourceUtil.getIdResId(activity, id));
    }

    /** Turns the app's System.exit into a SecurityException("exit N"), counted in exits; returns the manager it replaced. */
    @SuppressWarnings("removal")
    public static SecurityManager trapExits(AtomicInteger exits) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.incrementAndGet();
                throw new SecurityException("exit " + status);
            }
        });
        return before;
    }
}
