/*
 * Runs native code inside a full-screen Activity. onCreate hands native code the bundled assets by
 * their position inside the APK, works out a logical frame size, starts the engine with device
 * details and then shows a DrawableView, whose thread drives the frame loop. Lifecycle callbacks
 * switch the shared static flags active and musicPlaying and the looping MediaPlayer, which
 * DrawableView's thread also reads and changes. Key, touch and accelerometer input is converted to
 * native codes and coordinates and passed through static native methods from the library loaded
 * when the class initializes.
 */
package org.dorveza.shark;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Locale;

import org.dorveza.masterkick.R;

public class DAL extends Activity {
    /**
     * Stays 1 when the display fits 320x480 and becomes 2 when either side is larger; touch
     * coordinates are divided by it.
     */
    public static int scale = 1;
    /**
     * Logical frame size given to native code and used for the drawing buffer; screenWidth and
     * screenHeight keep the real display size in pixels.
     */
    public static int displayWidth = 0, displayHeight = 0;
    public static int screenWidth = 0, screenHeight = 0;
    /**
     * True between onResume and onPause; DrawableView's thread idles in one-second sleeps while it
     * is false.
     */
    public static boolean active = false;

    /**
     * Shared with DrawableView's thread: created in onStart, released in onStop, and released and
     * recreated by that thread when music is switched on.
     */
    public static MediaPlayer music;
    /**
     * Set by DrawableView's thread on signals 1111 and 1110; onPause and onResume pause or restart
     * the player only while it is true.
     */
    public static boolean musicPlaying = false;

    /**
     * Path of the installed APK; native code reads imported assets from this file at the offsets
     * found in onCreate.
     */
    private String apkFilePath = null;

    private String android_id;

    private String filesdir;
    private String locale;


    DrawableView dv;

    private SensorManager sensorMgr;

    /**
     * Registered in onResume and removed in onPause, so readings reach native code only while the
     * Activity is in the foreground.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Values are turned into g units with their sign flipped: a device lying flat face
                // up reports about 9.81 on z, which arrives as -1.0.
                Accelerometer(-event.values[0] / SensorManager.GRAVITY_EARTH, -event.values[1] / SensorManager.GRAVITY_EARTH,
                        -event.values[2] / SensorManager.GRAVITY_EARTH);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    static {
        // Loaded when the class initializes, before any of the native methods below can be called.
        System.loadLibrary("shark");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         Log.i("getDisplayLanguage();", Locale.getDefault().getDisplayLanguage());
         Log.i("getLanguage();", Locale.getDefault().getLanguage());
         // Only the language code, such as "en", is kept and passed to Constructor.
         locale = Locale.getDefault().getLanguage();

        PackageManager pm = getPackageManager();
        try {
            // If the lookup fails, apkFilePath stays null and is still passed to
            // ImportResourceFromAsset.
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
            apkFilePath = ai.sourceDir;
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        // Assets named "xxxx" + 4 hex digits of resource id (16 chars total) are handed to native code
        AssetManager assMgr = getAssets();
        // An IOException from list or openFd ends the whole scan, so assets after the one that
        // failed are not imported.
        try {
            String assNames[] = assMgr.list("");
            for (int i = 0, n=assNames.length; i < n; i++) {
                if (assNames[i].length()==16 && assNames[i].startsWith("xxxx")) {
                    // openFd works only for assets stored uncompressed in the APK; the offset and
                    // length it reports locate the raw bytes inside the APK file, so the
                    // descriptor can be closed at once.
                    AssetFileDescriptor assFD = assMgr.openFd(assNames[i]);
                    if (assFD!=null) {
                        long start_offset = assFD.getStartOffset();
                        long file_size = assFD.getLength();
                        assFD.close();

                        String IDstr = assNames[i].substring(4,8);
                        // Characters 4 to 7 are read as hex, so for example "1a2b" there gives ID
                        // 6699.
                        int ID = Integer.valueOf(IDstr,16);

                        // Size and offset are narrowed to int, so each has to fit below 2^31
                        // bytes.
                        ImportResourceFromAsset(apkFilePath,(int)file_size,(int)start_offset,ID);
                    }
                }
            }
        }
        catch (IOException e) {
        }

        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);

        // requestWindowFeature has to come before setContentView at the end of this method, or the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        // Example: a 720x1280 display gives displayWidth 640, displayHeight 960 and scale 2; a
        // 320x480 display keeps 320x480 and scale 1.
        displayWidth = screenWidth = d.getWidth();
        displayHeight = screenHeight = d.getHeight();
        if (displayWidth > 320) {
            displayWidth = 640;
            scale = 2;
        }
        if (displayHeight > 480) {
            displayHeight = 960;
            scale = 2;
        }

        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id==null) android_id = "Android Emulator";

        filesdir = getFilesDir().toString();

        // Has to run before the DrawableView is built: its thread calls getFPS and NilEvent, and
        // its static scale factors are computed from the size fields above when that class first
        // initializes.
        Constructor(displayWidth, displayHeight, android_id, Build.VERSION.RELEASE, filesdir, locale);

        dv = new DrawableView(this);
        setContentView(dv);
    }

    @Override
    protected void onStart() {
        // A new player is made on each start because onStop releases the previous one; it is not
        // started here, only by onResume or by DrawableView's thread.
        music = MediaPlayer.create(this, R.raw.c3);
        if (music != null) {
            music.setLooping(true);
        }

        super.onStart();
    }

    @Override
    protected void onPause() {
        // send a menu key press/release to the native side
        KeyDown(9, 1);
        KeyDown(9, 0);

        active = false;
        super.onPause();

        // musicPlaying is left set here, so onResume starts the same music again.
        if (music != null && musicPlaying) {
            try {
                music.pause();
            }
            catch (IllegalStateException e) {
            }
        }

        if (sensorMgr != null) {
            // Stops accelerometer calls into native code while paused.
            sensorMgr.unregisterListener(mSensorListener);
        }


    }

    @Override
    protected void onResume() {
        active = true;
        super.onResume();

        if (music != null && musicPlaying) {
            try {
                music.start();
            }
            catch (IllegalStateException e) {
            }
        }

        if (sensorMgr != null) {
            // SENSOR_DELAY_GAME asks for a rate suited to games; onPause removes the listener
            // again.
            sensorMgr.registerListener(mSensorListener, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        // A released player cannot be reused; onStart creates the next one, and musicPlaying keeps
        // its value so onResume can start it.
        if (music != null) {
            if (music.isPlaying()) {
                try {
                    music.stop();
                }
                catch (IllegalStateException e) {
                }
            }
            music.release();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // finalize only sets the view's stop flag, before the engine is torn down. The render
        // thread ends at its next loop check.
        dv.finalize();
        Destructor();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    //---Native functions---
    private static native void Constructor(int width, int height, String android_id, String android_ver, String filesdir, String locale);

    private static native void Destructor();

    public static native void ImportResourceFromAsset(String apk_name, int size, int offset, int resource_id);

    /**
     * key_mode is 1 for press and 0 for release; callers here ignore the returned int.
     */
    public static native int KeyDown(int key, int key_mode);

    /**
     * btn is 1 while a finger is down or moving and 0 otherwise; x and y are logical pixels
     * divided by scale.
     */
    public static native int Pen(int btn, int x, int y);

    public static native int Accelerometer(float xg, float yg, float zg);

    /**
     * Called once per tick by DrawableView's thread; the result is the signal that thread acts on:
     * 0 nothing, 1 finish, 100 open URL, 1110 and 1111 music, other values sounds.
     */
    public static native int NilEvent();

    public static native int PostUserEvent(int event_nr, int value);

    /**
     * Ticks per second for DrawableView's loop; a result of 0 or less makes the loop use 25.
     */
    public static native int getFPS();

    /**
     * Read only after NilEvent returns 100.
     */
    public static native String GetOpenURL();

    //---Android event handlers---

    private boolean keyPressed(int keyCode, KeyEvent event) {
        // Returns true when the key went to native code, or when the Activity handled an unmapped
        // system key. Actions other than down or up are not handled. Unmapped non-system keys send
        // their Unicode char, which is 0 for keys with no character.
        boolean retflag = false;
        int key = 0;
        int keyMode = 0;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                keyMode=1;
                break;
            case KeyEvent.ACTION_UP:
                keyMode=0;
                break;
            default:
                return retflag;
        }
        // map Android key codes to native key codes
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                key = 1;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                key = 2;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                key = 3;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                key = 4;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                key = 6;
                break;
            case KeyEvent.KEYCODE_MENU:
                key = 9;
                break;
            case KeyEvent.KEYCODE_DEL:
                key = 16;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
                key = 7;
                break;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                key = 8;
                break;
            default:
                // Unmapped system keys are left to the Activity's own key-down or key-up handler.
                if (event.isSystem()) {
                    if (keyMode == 1) retflag = super.onKeyDown(keyCode, event);
                    else retflag = super.onKeyUp(keyCode, event);
                    return retflag;
                }
                else {
                    key = event.getUnicodeChar();
                }
                break;
        }

        // Mode 1 is sent on press and 0 on release, so native code sees each key twice.
        KeyDown(key, keyMode);
        retflag = true;
        return retflag;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyPressed(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyPressed(keyCode, event);
    }

    /**
     * Returning true consumes every touch event before any view sees it; only down and move count
     * as pressed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = 0;
        int pen_x = -1;
        int pen_y = -1;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                action = 1;
                pen_x = (int)ev.getX();
                pen_y = (int)ev.getY();
                break;
            default:
                break;
        }
        // Example: on a 720x1280 display a touch at x=360 becomes 640*360/720/2 = 160, so native
        // code works in a 320x480 space; multiplying first keeps integer division from losing
        // precision.
        pen_x = displayWidth * pen_x / screenWidth / scale;
        pen_y = displayHeight * pen_y / screenHeight / scale;
        Pen(action, pen_x, pen_y);

        // The sleep blocks the thread delivering touch events, which limits how often Pen is
        // called.
        SystemClock.sleep(16); //+- 60 FPS

        return true;
    }

}
