/*
 * Each pending intent is built into an activity, given 2000 ms of looper time and then
 * screenshotted. Between launches the looper runs 200 ms, and the next intent is taken from the
 * application first, then from the launched activities in launch order. The loop goes on until
 * RUN_MILLIS has passed and no intent is pending, so an intent found just before the deadline is
 * still launched. Files are named by launch number and class, as in 1-<SimpleName>.png.
 */
package com.jalvedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.jalvedex.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (not a test: surefire's patterns leave it out): starts the server stand-in,
 * lets Robolectric create the Application from the manifest, launches the launcher activity and
 * every activity it starts in turn, runs the main looper a while, prints the activities it passed
 * through and writes a screenshot of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Read from the system property start.millis, 10000 ms if it is unset.
     */
    private static final long RUN_MILLIS = Long.getLong("start.millis", 10000);

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Test
    public void start() throws Exception {
        // Sends Robolectric's log output to standard output.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File("target/screens");
        dir.mkdirs();
        List<String> passed = new ArrayList<String>();
        List<Activity> activities = new ArrayList<Activity>();
        // If the manifest has no launcher activity, this is null and the loop only runs the looper
        // until the deadline.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long end = System.currentTimeMillis() + RUN_MILLIS;
        while (next != null || System.currentTimeMillis() < end) {
            if (next != null) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                activities.add(activity);
                passed.add(activity.getClass().getSimpleName());
                run(2000);
                screenshot(activity, new File(dir, passed.size() + "-" + activity.getClass().getSimpleName() + ".png"));
            }
            run(200);
            // started from an activity or from the application
            next = shadowOf(app).getNextStartedActivity();
            // Activities are checked only when the application started nothing, and at most one
            // intent is taken per round.
            for (int i = 0; next == null && i < activities.size(); i++) {
                next = shadowOf(activities.get(i)).getNextStartedActivity();
            }
        }
        System.out.println("Activities passed through: " + passed);
        System.out.println("Screenshots: " + dir.getAbsolutePath());
    }

    /** Runs the main looper, its clock following real time. */
    private static void run(long millis) throws InterruptedException {
        // Works in 50 ms steps that advance the looper's clock and also sleep in real time, so
        // replies from other threads can arrive between steps. 2000 ms is 40 steps.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view may not have been laid out yet, so it is measured and laid out at the
        // display size before drawing.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
