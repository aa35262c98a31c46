package com.syrilin.socialbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DraftAndSoundTest {
    private ActivityController<MainActivity> app;
    private MainActivity activity;

    @Before public void start() throws Exception {
        Env.server();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
    }

    @Test public void draftIsSavedReadAndDeleted() throws Exception {
        assertTrue((Boolean) Env.call(activity, "draftSave", "Dear diary"));
        assertEquals("Dear diary", Env.call(activity, "draftRead"));
        assertTrue((Boolean) Env.call(activity, "draftDelete"));
        assertEquals("", Env.call(activity, "draftRead"));
    }

    @Test public void overlongDraftIsRefusedAndATamperedOneFails() throws Exception {
        assertTrue((Boolean) Env.call(activity, "draftSave", "kept"));
        assertFalse((Boolean) Env.call(activity, "draftSave", "x".repeat(DraftStore.MAX_CHARS + 1)));
        assertEquals("kept", Env.call(activity, "draftRead"));
        try (RandomAccessFile file = new RandomAccessFile(new File(activity.getNoBackupFilesDir(), "draft.v1"), "rw")) {
            file.seek(20);
            int value = file.read();
            file.seek(20);
            file.write(value ^ 1);
        }
        assertNull(Env.call(activity, "draftRead"));
    }

    /** Reports a sent message from the page; true when the send sound played. */
    private boolean sent() throws Exception {
        SoundPool pool = Env.field(Env.field(activity, "feedback"), "pool");
        shadowOf(pool).clearPlayed();
        shadowOf(pool).notifyResourceLoaded(R.raw.yz_sent, true);
        Env.call(activity, "sent");
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(pool).wasResourcePlayed(R.raw.yz_sent);
    }

    @Test public void sendSoundPlaysOnlyWhileActiveWithTouchSoundsOn() throws Exception {
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        assertFalse(sent());
        Settings.System.putInt(activity.getContentResolver(), "sound_effects_enabled", 1);
        assertTrue(sent());
        app.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(sent());
    }
}
