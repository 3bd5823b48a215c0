/*
 * Runs as a plain program through main, which hands the one test method to JUnit and turns its
 * result into the exit status: 0 on success, 1 otherwise. The test builds the start intent from
 * system properties and runs the activity through its full setup. It then lets real time and
 * looper time pass together, so background fetches can finish and post back before the screenshots
 * are drawn.
 */
package com.ralmelio.pattweatherapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, as a phone's launcher would start it: PicassoProvider first,
 * then MainActivity from the launcher intent, or from -Dapp.action and -Dapp.pushmsg as a
 * notification tap brings them; the main looper runs for -Dapp.seconds (5) so the pages load,
 * -Dapp.page swipes to a page, and a PNG of the screen (and of a dialog on top) goes to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Robolectric does not create content providers on its own, and Picasso takes its context
        // from this one.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ralmelio.pattweatherapp.com.squareup.picasso");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A given action replaces the whole launcher intent, so the launcher category is dropped
        // as well.
        if (System.getProperty("app.action") != null) {
            intent = new Intent(System.getProperty("app.action"));
        }
        if (System.getProperty("app.pushmsg") != null) {
            intent.putExtra(MainActivity.PUSH_MSG_KEY, System.getProperty("app.pushmsg"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        long seconds = Long.getLong("app.seconds", 5);
        // Each pass advances the main looper's clock by 100 ms and sleeps 100 ms of real time, so
        // the default of 5 seconds runs about fifty passes.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        if (System.getProperty("app.page") != null) {
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(Integer.getInteger("app.page"));
            // One more second of looper time lets the page switch settle before the screenshot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        save(activity.getWindow().getDecorView(), "target/screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), "target/dialog.png");
        }
    }

    private static void save(View view, String path) throws Exception {
        // The bitmap matches the view's laid-out size, and the NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File(path).getAbsolutePath());
    }
}
