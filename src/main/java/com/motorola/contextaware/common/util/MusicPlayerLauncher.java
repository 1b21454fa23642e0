package com.motorola.contextaware.common.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * Presses the media play and pause keys for the player that currently owns media playback, the
 * same key events a headset button sends.
 */
public final class MusicPlayerLauncher {

    private static final String TAG = "MusicPlayerLauncher";

    private final AudioManager mAudioManager;

    private MusicPlayerLauncher(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Callers have no Context at hand, so the Application of this process is taken from the
     * running ActivityThread. A new launcher is made on each call so that it always holds the
     * current Application's AudioManager.
     */
    public static MusicPlayerLauncher getInstance() {
        return new MusicPlayerLauncher(currentApplication());
    }

    public void pressPlay() {
        pressKey(KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    public void pressPause() {
        pressKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    /**
     * A key press is a down event followed by an up event with the same down time.
     */
    private void pressKey(int keyCode) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "Pressing media key: ", KeyEvent.keyCodeToString(keyCode));
        long now = SystemClock.uptimeMillis();
        mAudioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        mAudioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No Application in this process", e);
        }
    }
}
