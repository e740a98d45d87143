/*
 * Plays short alert sounds from a started service. The static helpers send a sound index and a
 * loop count in an Intent, and onStartCommand passes the matching raw resource from soundResIds to
 * a SoundPlayer. That player is created in onCreate and released in onDestroy, so stopping the
 * service through stopSoundService is what releases it.
 */
package com.melvaren.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.melvaren.app.generated.resources.R;
import com.melvaren.app.helper.SoundPlayer;

public class SoundPlayService extends Service {

    /**
     * Both constants are positions in soundResIds, so that array must keep its order.
     */
    public static final int MEITUAN_SOUND = 2;
    public static final int ELEM_SOUND = 3;
    private static final String EXTRA_KEY_SOUND = "extra.sound";

    private static final String EXTRA_KEY_LOOP = "extra.loop";
    /**
     * Position in this array is the sound index callers pass; reordering it changes which resource
     * each index plays.
     */
    public static final int[] soundResIds = new int[]{
            R.raw.scan_qr_code_sound,
            R.raw.switch_store_sound,
            R.raw.music_meituan,
            R.raw.music_elem};

    private SoundPlayer soundPlayer;

    public static void stopSoundService(Context context){
        Intent intent = new Intent(context,SoundPlayService.class);
        context.stopService(intent);
    }
    public static void playSound(Context context, int index) {
      playSoundLooped(context,index,0);
    }

    public static void playSoundLooped(Context context, int index, int times) {
        Intent intent = new Intent(context, SoundPlayService.class);
        intent.putExtra(EXTRA_KEY_SOUND, index);
        intent.putExtra(EXTRA_KEY_LOOP, times);
        context.startService(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        soundPlayer = new SoundPlayer(this);
    }

    @Override
    public void onDestroy() {

        if (soundPlayer != null) {
            soundPlayer.release();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            // A null intent can arrive when the system restarts the service, so it goes straight
            // to the base class and nothing is played.
            return super.onStartCommand(null, flags, startId);
        }

        // A missing sound extra reads as -1 and plays nothing. Index 2 or 3 first stops the
        // current sound, and an index at or past the array length plays nothing. For example,
        // index 3 stops any current sound, then plays the fourth resource with the given loop
        // count.
        int soundIndex = intent.getIntExtra(EXTRA_KEY_SOUND, -1);
        int times = intent.getIntExtra(EXTRA_KEY_LOOP,0);
        if (soundIndex >= 0 && soundPlayer != null) {
            if (soundIndex == MEITUAN_SOUND || soundIndex == ELEM_SOUND) {
                soundPlayer.stopSound();
            }
            if (soundIndex < soundResIds.length) {
                soundPlayer.playSound(soundIndex, soundResIds[soundIndex],times);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
