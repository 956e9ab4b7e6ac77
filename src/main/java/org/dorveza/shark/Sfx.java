/*
 * Preloads short sound samples into a SoundPool and plays them by the signal numbers that
 * DrawableView's thread gets from native code. The constructor maps each signal id to the sample
 * id that load returns, so several signals can share one sound file. playSound looks the signal up
 * and plays it once at the current music-stream volume; unknown signals play nothing.
 */
package org.dorveza.shark;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import org.dorveza.masterkick.R;

public class Sfx {
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundPoolMap;
    Context mContext;

    /** Populate the SoundPool*/
    @SuppressWarnings("deprecation")
    public Sfx(Context context) {
        mContext = context;

        // At most 4 sounds play at the same time, all on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);

        soundPoolMap = new HashMap<Integer, Integer>();
        // load runs in the background and returns an id at once; 9000 and 9001 each load the same
        // udarac1 file as separate samples.
        soundPoolMap.put(9000, soundPool.load(context, R.raw.udarac1, 1));
        soundPoolMap.put(9001, soundPool.load(context, R.raw.udarac1, 1));
        soundPoolMap.put(9002, soundPool.load(context, R.raw.udarac3, 1));
        soundPoolMap.put(9003, soundPool.load(context, R.raw.udarac4, 1));
        soundPoolMap.put(9004, soundPool.load(context, R.raw.udarac4, 1));
        soundPoolMap.put(9005, soundPool.load(context, R.raw.udarac8, 1));
        soundPoolMap.put(9006, soundPool.load(context, R.raw.udarac7, 1));
        soundPoolMap.put(9007, soundPool.load(context, R.raw.udarac8, 1));

        soundPoolMap.put(9008, soundPool.load(context, R.raw.pistaljka1, 1));

        soundPoolMap.put(9009, soundPool.load(context, R.raw.aut, 1));
        soundPoolMap.put(9011, soundPool.load(context, R.raw.krajigre, 1));

        soundPoolMap.put(9030, soundPool.load(context, R.raw.gol1, 1));
        soundPoolMap.put(9031, soundPool.load(context, R.raw.reakcija1, 1));
        soundPoolMap.put(9032, soundPool.load(context, R.raw.reakcija3, 1));
        soundPoolMap.put(9033, soundPool.load(context, R.raw.reakcija4, 1));

        soundPoolMap.put(9040, soundPool.load(context, R.raw.oh1, 1));
        soundPoolMap.put(9041, soundPool.load(context, R.raw.oh2, 1));
        soundPoolMap.put(9042, soundPool.load(context, R.raw.oh3, 1));
    }

    /** Play a given sound in the soundPool */
    public void playSound(int index) {
        AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Ids with no entry, such as 9010, give null and play nothing.
        Integer soundID = soundPoolMap.get(index);
        if (soundID != null) {
            // Priority 1, loop 0 so it plays once, and rate 1f for normal speed; the same value is
            // used for left and right volume.
            soundPool.play(soundID, streamVolume, streamVolume, 1, 0, 1f);
        }
    }
}
