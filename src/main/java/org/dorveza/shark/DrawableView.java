/*
 * Shows frames rendered by native code and runs the loop that drives it. The constructor sizes an
 * RGB_565 bitmap and a direct buffer to DAL's logical frame, then starts a thread that, while
 * DAL.active holds, polls DAL.NilEvent each tick and acts on the signal: it finishes the Activity,
 * opens a URL, starts or stops DAL.music, or plays a sound through Sfx. When native code reports a
 * repaint, the thread posts an invalidate; onDraw then fetches the frame into the buffer, copies
 * it into the bitmap and stretches it to the real screen size. The loop ends on signal 1 or once
 * finalize sets stopThread.
 */
package org.dorveza.shark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.dorveza.masterkick.R;

public class DrawableView extends View {

    /**
     * RGB_565 uses 2 bytes per pixel, matching the buffer's one short per pixel.
     */
    Bitmap mainScreen;
    ShortBuffer bufferAsShort;

    /**
     * Example: a 720x1280 display with a 640x960 frame gives scaleX 1.125 and scaleY about 1.333;
     * both read DAL's fields once, when this class first initializes.
     */
    static final float scaleX = (float)DAL.screenWidth / DAL.displayWidth;
    static final float scaleY = (float)DAL.screenHeight / DAL.displayHeight;

    private Matrix matrix;
    /**
     * volatile so the render thread sees the value set by finalize on another thread.
     */
    private volatile boolean stopThread = false;

    Context mContext;
    Sfx sfx;

    private static native int isItRepaintTime();
    private static native int getBufferAsShort(ShortBuffer bufferAsShort, int width, int height);

    public DrawableView(Context context) {
        super(context);

        mContext = context;

        mainScreen = Bitmap.createBitmap(DAL.displayWidth, DAL.displayHeight, Bitmap.Config.RGB_565);
        if (mainScreen==null) Log.i("DrawableView","Failed to create mainScreen!");
        else Log.i("DrawableView","mainScreen created");
        // Direct buffer of width*height shorts, for example 640*960*2 = 1,228,800 bytes, which
        // native code fills in place.
        bufferAsShort = ByteBuffer.allocateDirect(DAL.displayWidth * DAL.displayHeight * 2).asShortBuffer();
        if (bufferAsShort==null) Log.i("DrawableView","Failed to create bufferAsShort!");
        else Log.i("DrawableView","bufferAsShort created");

        Log.i("DrawableView scaleX",Float.toString(scaleX));
        Log.i("DrawableView scaleY",Float.toString(scaleY));

        matrix = new Matrix();
        // Stretches the logical frame to the full screen in onDraw.
        matrix.postScale(scaleX, scaleY);

        Thread dThread = (new Thread(new Runnable() {
            public void run() {
                int fps = DAL.getFPS();
                // Example: 25 ticks per second gives waitms 1000/25 = 40; a getFPS above 1000
                // gives 0, and the loop then never sleeps.
                if (fps <= 0) fps = 25;
                int waitms = 1000 / fps;
                // Created on this thread, so sound loading starts only once the loop begins.
                sfx = new Sfx(mContext);
                while (!stopThread) {
                    if (!DAL.active) {
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e) {
                        }
                        continue;
                    }
                    long tm = SystemClock.elapsedRealtime();
                    int signal = DAL.NilEvent();
                    switch (signal) {
                        case 0:
                            break;
                        case 1:
                            ((Activity) mContext).finish();
                            return;
                        case 100:
                            // Native code supplies the URL, which is opened by whatever app
                            // handles ACTION_VIEW for it.
                            String url = DAL.GetOpenURL();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            ((Activity) mContext).startActivity(i);
                            break;
                        default:

                            // A player stopped by signal 1110 cannot start again without being
                            // prepared, so it is released and a fresh, prepared one made before
                            // start.
                            if (signal==1111) {
                                if (!DAL.musicPlaying) {
                                    if (DAL.music != null) {
                                        DAL.music.release();
                                        DAL.music = MediaPlayer.create(mContext, R.raw.c3);
                                        if (DAL.music != null) {
                                            DAL.music.setLooping(true);
                                        }
                                    }

                                    if (DAL.music != null) {
                                        if (!DAL.musicPlaying) {
                                            try {
                                                DAL.music.start();
                                            }
                                            catch (IllegalStateException e) {
                                            }
                                        }

                                        DAL.musicPlaying = true;
                                    }
                                }
                                break;
                            }
                            // Stops the player and clears the flag, so onPause and onResume leave
                            // it alone until 1111 comes.
                            if (signal==1110) {

                                if (DAL.music != null) {
                                    try {
                                        DAL.music.stop();
                                    }
                                    catch (IllegalStateException e) {
                                    }
                                }

                                DAL.musicPlaying = false;

                                break;
                            }

                            // Any other non-zero signal is taken as a sound id; ids that Sfx does
                            // not map are ignored there.
                            sfx.playSound(signal);
                            break;
                    }
                    if (isItRepaintTime() > 0) {
                        // postInvalidate is needed because this is not the UI thread; onDraw runs
                        // later on the UI thread.
                        postInvalidate();
                    }
                    // Example: waitms 40 and a tick that took 15 ms leaves 25 ms to sleep; a tick
                    // longer than waitms skips the sleep.
                    tm = waitms + tm - SystemClock.elapsedRealtime();
                    if (tm > 0) {
                        try {
                            Thread.sleep(tm);
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
        }));

        dThread.start();
    }

    @Override
    protected void finalize() {
        stopThread = true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // When native code returns anything other than 1, nothing is drawn in this pass.
        if (getBufferAsShort(bufferAsShort, DAL.displayWidth, DAL.displayHeight)==1) {
            ((Buffer) bufferAsShort).position(0);
            mainScreen.copyPixelsFromBuffer(bufferAsShort);
            Paint drawPaint = new Paint();
            drawPaint.setAntiAlias(false);
            // Filtering smooths the bitmap only when it is scaled; at 1:1 pixels are copied
            // unfiltered.
            if (scaleX == 1.00 && scaleY == 1.00) {
                drawPaint.setFilterBitmap(false);
            }
            else {
                drawPaint.setFilterBitmap(true);
            }
            drawPaint.setDither(false);

            canvas.drawBitmap(mainScreen, matrix, drawPaint);
        }
    }
}
