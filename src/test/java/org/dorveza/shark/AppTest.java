package org.dorveza.shark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.dorveza.masterkick.R;
import org.dorveza.masterkick.Start;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The game's features through App, launched as the start launches it; the engine stand-in's log shows what reached it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Deleted before each test and in the middle of the launch test, so its lines hold only what
     * the current launch sent.
     */
    private static final Path ENGINE_LOG = Paths.get(System.getenv("SHARK_LOG"));

    private ActivityController<? extends DAL> app;
    private DAL activity;

    /**
     * DAL keeps these values in static fields, so they are put back to their starting values to
     * keep one test's scale, music or flags out of the next.
     */
    @Before
    public void reset() throws IOException {
        Files.deleteIfExists(ENGINE_LOG);
        DAL.scale = 1;
        DAL.active = false;
        DAL.music = null;
        DAL.musicPlaying = false;
    }

    @After
    public void close() throws InterruptedException {
        // A test that has already destroyed the activity sets app to null, so it is not closed
        // twice; the joins give each view thread up to 3 seconds to end.
        if (app != null) app.close();
        for (Thread thread : viewThreads()) thread.join(3000);
    }

    @SuppressWarnings("unchecked")
    private void launch() throws Exception {
        // Start.launch builds whatever activity the manifest names, so the cast assumes that
        // activity is a DAL.
        app = (ActivityController<? extends DAL>) Start.launch();
        activity = app.get();
    }

    private static List<String> engineLog() {
        try {
            return Files.exists(ENGINE_LOG) ? Files.readAllLines(ENGINE_LOG) : Collections.emptyList();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the condition holds, for 5 seconds at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of a 20 ms sleep give about 5 seconds; idling the main looper each round lets
        // posted work run, and the final assert fails the test on a timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The live threads that run the view's loop. */
    private static List<Thread> viewThreads() {
        List<Thread> threads = new ArrayList<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // A thread counts as a view thread when any frame of its stack belongs to a class
            // nested in DrawableView.
            if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(DrawableView.class.getName() + "$"))) {
                threads.add(thread);
            }
        });
        return threads;
    }

    /** The thread of the one view that runs now. */
    private static Thread viewThread() throws InterruptedException {
        // Waits until exactly one such thread is alive, so a thread left over from a closed view
        // would make this fail.
        await(() -> viewThreads().size() == 1);
        return viewThreads().get(0);
    }

    private void touch(int action, float x, float y) {
        // Down time 0 and the current uptime as event time; the metaState is 0.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void launchScalesTheDisplayImportsAssetsAndShowsTheView() throws Exception {
        launch();
        assertEquals(1, DAL.scale);
        // With Robolectric's default qualifiers the screen is 320×470 and the engine display
        // matches it at scale 1.
        assertEquals(Arrays.asList(320, 470, 320, 470), Arrays.asList(DAL.displayWidth, DAL.displayHeight, DAL.screenWidth, DAL.screenHeight));
        long size = new File("src/main/assets/xxxx0001ball.png").length();
        String imported = engineLog().get(0);
        // The first log line carries the asset's byte length twice, with a positive number between
        // them.
        assertTrue(imported, imported.matches("ImportResourceFromAsset 1 " + size + " [1-9][0-9]* " + size + " .*"));
        assertTrue(engineLog().get(1).startsWith("Constructor 320 470 "));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertSame(activity.dv, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        app.close();

        // 360×640 dp at xhdpi (2 pixels per dp) gives a 720×1280 screen; the expected display is
        // 640×960 at scale 2.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        Files.delete(ENGINE_LOG);
        launch();
        assertEquals(2, DAL.scale);
        assertEquals(Arrays.asList(640, 960, 720, 1280), Arrays.asList(DAL.displayWidth, DAL.displayHeight, DAL.screenWidth, DAL.screenHeight));
        assertTrue(engineLog().get(1).startsWith("Constructor 640 960 "));
    }

    @Test
    public void viewThreadPollsTheEngineAndItsRepaintReachesTheView() throws Exception {
        launch();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity.dv).clearWasInvalidated();
        // The log shows the event reached the engine, and the invalidation shows the view thread's
        // repaint reached the view.
        DAL.PostUserEvent(9010, 0);
        await(() -> engineLog().contains("NilEvent 9010"));
        await(() -> shadowOf(activity.dv).wasInvalidated());
    }

    @Test
    public void keysMapToEngineCodesAndSystemKeysStayWithTheActivity() throws Exception {
        launch();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Volume keys are not consumed and leave no log line.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        List<String> log = engineLog();
        assertEquals(Arrays.asList("KeyDown 1 1", "KeyDown 1 0", "KeyDown 6 1", "KeyDown 97 1"), log.subList(2, log.size()));
        // Back finishes the activity without logging anything to the engine.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(log, engineLog());
    }

    @Test
    public void touchSendsThePenInEngineCoordinates() throws Exception {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        launch();
        touch(MotionEvent.ACTION_DOWN, 360, 640);
        touch(MotionEvent.ACTION_MOVE, 180, 320);
        touch(MotionEvent.ACTION_UP, 180, 320);
        List<String> log = engineLog();
        // The expected points equal x·displayWidth/screenWidth/scale: 360·640/720/2 = 160 and
        // 640·960/1280/2 = 240; the move to 180,320 halves both to 80,120.
        assertEquals("Pen 1 160 240", log.get(2));
        assertEquals("Pen 1 80 120", log.get(3));
        assertTrue(log.get(4).startsWith("Pen 0 "));
    }

    @Test
    public void tiltReachesTheEngineInGOnlyWhileResumed() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        launch();
        float[] reading = {SensorManager.GRAVITY_EARTH / 2, -SensorManager.GRAVITY_EARTH, SensorManager.GRAVITY_EARTH};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
        // Each axis is divided by standard gravity and negated: g/2, −g and g become −0.500, 1.000
        // and −1.000.
        assertEquals("Accelerometer -0.500 1.000 -1.000", engineLog().get(2));
        app.pause();
        // Sent after pause, this reading must not be logged, so the count stays at one.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
        assertEquals(1, engineLog().stream().filter(line -> line.startsWith("Accelerometer")).count());
    }

    @Test
    public void pauseResumeStopAndDestroy() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        launch();
        Thread thread = viewThread();
        DAL.PostUserEvent(1111, 0);
        await(() -> DAL.music != null && DAL.music.isPlaying());

        app.pause();
        List<String> log = engineLog();
        // Pausing logs a down and up of engine key 9 as its last two lines, stops the music and
        // unregisters the sensor listener.
        assertEquals(Arrays.asList("KeyDown 9 1", "KeyDown 9 0"), log.subList(log.size() - 2, log.size()));
        assertFalse(DAL.music.isPlaying());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        DAL.PostUserEvent(9010, 0);
        // While paused the event must not reach the engine within 300 ms; after resume it does.
        Thread.sleep(300);
        assertFalse(engineLog().contains("NilEvent 9010"));

        app.resume();
        assertTrue(DAL.music.isPlaying());
        assertEquals(1, shadowOf(sensors).getListeners().size());
        await(() -> engineLog().contains("NilEvent 9010"));

        app.pause().stop();
        // Stopping leaves the player in END, the state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(DAL.music).getState());
        app.destroy();
        // Cleared so the @After method does not close the destroyed controller again.
        app = null;
        assertEquals("Destructor", engineLog().get(engineLog().size() - 1));
        thread.join(3000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void musicSignalsStartAndStopTheLoopingTrack() throws Exception {
        launch();
        MediaPlayer created = DAL.music;
        DAL.PostUserEvent(1111, 0);
        await(() -> DAL.musicPlaying);
        // The player made at launch is ended and replaced by a new one that plays R.raw.c3 in a
        // loop.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created).getState());
        assertTrue(DAL.music.isPlaying());
        assertTrue(DAL.music.isLooping());
        assertEquals(R.raw.c3, shadowOf(DAL.music).getSourceResId());
        DAL.PostUserEvent(1110, 0);
        await(() -> !DAL.musicPlaying);
        assertFalse(DAL.music.isPlaying());
    }

    @Test
    public void soundSignalsPlayTheirSampleAndUnmappedOnesNothing() throws Exception {
        launch();
        DAL.PostUserEvent(9010, 0);
        DAL.PostUserEvent(9000, 0);
        // The sound effects object is awaited before its private soundPool field is read.
        await(() -> activity.dv.sfx != null);
        SoundPool sounds = ReflectionHelpers.getField(activity.dv.sfx, "soundPool");
        await(() -> shadowOf(sounds).wasResourcePlayed(R.raw.udarac1));
        // Walks every raw id from aut to udarac8 and requires that only udarac1 was played.
        for (int id = R.raw.aut; id <= R.raw.udarac8; id++) {
            assertEquals(id == R.raw.udarac1, shadowOf(sounds).wasResourcePlayed(id));
        }
    }

    @Test
    public void urlSignalOpensTheEnginesUrl() throws Exception {
        launch();
        // The second argument ends up as the path of the URL that the started view intent opens.
        DAL.PostUserEvent(100, 7);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/7", view.getDataString());
    }

    @Test
    public void quitSignalFinishesTheActivityAndEndsTheViewThread() throws Exception {
        launch();
        Thread thread = viewThread();
        // Signal 1 finishes the activity, after which the view thread must end within 3 seconds.
        DAL.PostUserEvent(1, 0);
        await(() -> activity.isFinishing());
        thread.join(3000);
        assertFalse(thread.isAlive());
    }
}
