package org.dorveza.masterkick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app on its host, Robolectric, as a phone would: the launcher activity is resolved
 * from the manifest and launched, is tapped once, then runs for start.seconds (5 unless set). The
 * app's log goes to standard output, and the engine stand-in's log to the file that SHARK_LOG
 * names, new for each start. The tests launch the app through this class too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Launches the manifest's launcher activity, its music track known to the host. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.c3),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Files.deleteIfExists(Paths.get(System.getenv("SHARK_LOG")));
        ActivityController<? extends Activity> app = launch();
        ViewGroup content = app.get().findViewById(android.R.id.content);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(content.getChildAt(0)).clearWasInvalidated();
        // One tap in the middle of the screen, which the engine draws.
        long now = SystemClock.uptimeMillis();
        app.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, content.getWidth() / 2f, content.getHeight() / 2f, 0));
        app.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, content.getWidth() / 2f, content.getHeight() / 2f, 0));
        long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 5);
        while (System.currentTimeMillis() < end && !app.get().isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        System.out.println("Engine frame repainted in the view: " + shadowOf(content.getChildAt(0)).wasInvalidated());
        app.close();
    }
}
