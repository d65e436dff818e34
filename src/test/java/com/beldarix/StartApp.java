package com.beldarix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

import static com.beldarix.TestSupport.*;

/**
 * The README's start command: runs the launcher activity in Robolectric against the stand-in server, the main
 * looper and its clock run as time passes, and leaves in target/start/ a screenshot and the visible texts of each
 * screen it reaches. Not a test of its own (its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private final File out = new File(System.getProperty("start.dir", "target/start"));
    private int screen;

    @Test
    public void start() throws Exception {
        freshServer();
        app();
        out.mkdirs();
        WelcomeActivity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        run(3500);
        record(splash);
        Intent main = null;
        for (int i = 0; i < 100 && main == null; i++) {
            run(100);
            main = nextStarted(EBookActivity.class);
        }
        EBookActivity home = open(EBookActivity.class, main);
        run(4000);
        record(home);
    }

    /** Runs the main looper for ms of real time, its clock moved along (Picasso hands images to views on a delay). */
    private static void run(long ms) throws InterruptedException {
        long last = System.currentTimeMillis(), end = last + ms;
        do {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
        } while (last < end);
    }

    private void record(Activity activity) throws Exception {
        String name = ++screen + "-" + activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (Writer txt = new OutputStreamWriter(new FileOutputStream(new File(out, name + ".txt")), "UTF-8")) {
            texts(root, txt);
        }
        System.out.println("start: " + name + " -> " + new File(out, name + ".png").getAbsolutePath());
    }

    private static void texts(View v, Writer txt) throws Exception {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            txt.write(((TextView) v).getText() + "\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), txt);
            }
        }
    }
}
