/*
 * Plays short sounds through one SoundPool of up to four streams. Each resource is loaded once,
 * and its sample id is cached under a key chosen by the caller. The first play for a key only
 * starts loading, and the sound plays from the load-complete callback; later plays start at once.
 * streamId tracks only the most recent stream, and that is the stream stopSound stops.
 */
package com.melvaren.app.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

/**
 * Description：对SoundPool进行封装
 */
public class SoundPlayer {

    private Context context;
    private int streamId = 0;
    private SoundPool soundPool;
    private SparseIntArray soundIds = new SparseIntArray();

    public SoundPlayer(Context context) {
        this.context = context;
        // SoundPool.Builder exists only from API 21 onwards, so older releases use the
        // constructor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        } else {
            soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        }
    }

    /**
     * 停止流
     */
    public void stopSound() {
        if (soundPool != null && streamId != 0) {
            soundPool.stop(streamId);
            streamId = 0;
        }
    }

    /**
     * 播放音频
     */
    public void playSound(final int key, final int soundId, final int loop) {
        if (soundPool == null) {
            return;
        }

        int loadId = soundIds.indexOfKey(key);
        if (loadId < 0) {
            loadId = soundPool.load(context, soundId, 0);
            soundIds.put(key, loadId);
            // The pool holds a single listener, so each new load replaces the previous callback.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // A non-zero status means the load failed, and a null pool means release has
                    // already run.
                    if (status != 0 || SoundPlayer.this.soundPool == null) {
                        return;
                    }
                    streamId = SoundPlayer.this.soundPool.play(sampleId, 1, 1, 0, loop, 1);
                }
            });
        } else {
            int resId = soundIds.get(key);
            streamId = soundPool.play(resId, 1, 1, 0, loop, 1);
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        if (soundPool != null) {
            soundIds.clear();
            soundPool.release();
            streamId = 0;
            // Setting the pool to null turns later play and stop calls into no-ops.
            soundPool = null;
        }
    }
}
