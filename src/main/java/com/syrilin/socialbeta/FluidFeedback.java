/*
 * Plays a short bundled sound after a send. It plays only once loading has succeeded, the owner
 * has marked it active, and the device has normal ringer mode, nonzero system volume and sound
 * effects enabled. sent may be called from any thread: it posts to the main looper, where the
 * checks, a 250 ms throttle and playback run. close drops pending posts and releases the pool,
 * after which sent does nothing.
 */
package com.syrilin.socialbeta;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

/** Best-effort local sound acknowledging a send. */
final class FluidFeedback implements AutoCloseable {
    private final Context context;
    private final SoundPool pool;
    private final int sound;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready, closed, active;
    private long last;

    FluidFeedback(Context context) {
        this.context = context.getApplicationContext();
        pool = new SoundPool.Builder().setMaxStreams(1)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        pool.setOnLoadCompleteListener((p, id, status) -> { if (status == 0 && !closed) ready = true; });
        sound = pool.load(this.context, R.raw.yz_sent, 1);
    }

    void active(boolean value) { active = value; }

    public void sent() {
        main.post(() -> {
            if (closed || !active || !ready) return;
            try {
                AudioManager manager = (AudioManager)
                    context.getSystemService(Context.AUDIO_SERVICE);
                if (manager == null || manager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                    || manager.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0
                    || Settings.System.getInt(context.getContentResolver(),
                    "sound_effects_enabled", 0) != 1) return;
                long now = SystemClock.elapsedRealtime();
                // With last at 1,000 ms, a send at 1,200 ms is dropped and one at 1,250 ms plays.
                // A last of 0 means nothing has played yet.
                if (last != 0 && now - last < 250) return;
                last = now;
                pool.play(sound, 0.45f, 0.45f, 1, 0, 1f);
            } catch (RuntimeException ignored) {}
        });
    }

    @Override public void close() {
        closed = true; active = false; main.removeCallbacksAndMessages(null); pool.release();
    }
}
