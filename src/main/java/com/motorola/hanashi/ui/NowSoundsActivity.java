/*
 * Base screen that plays short cue sounds and adjusts the ringer for its subclasses. It records
 * the entering ringer mode in onCreate so unsilenceRinger can restore it, and it asks for
 * transient audio focus on each resume. Each play*Sound call loads one raw cue into a fresh
 * MediaPlayer and plays it, so cues still work after onPause has released the player. When focus
 * cannot be won while music is playing, it pauses the music player and sets mForcePausedMusic, and
 * onPause presses play again after dropping focus.
 */
package com.motorola.hanashi.ui;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.contextaware.common.util.MusicPlayerLauncher;
import com.motorola.hanashi.R;

/**
 * Basic common screen that plays Now Sounds
 */
public abstract class NowSoundsActivity extends Activity implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "NowSoundsActivity";
    /**
     * Per-channel gains in the 0 to 1 range that playEarcon passes to MediaPlayer.setVolume for
     * both left and right: 0.85 when a headset or Bluetooth route is on, 0.95 otherwise.
     */
    private final float DESIRED_SOUND_PLAYBACK_VOLUME_HEADSET = 0.85f;
    private final float DESIRED_SOUND_PLAYBACK_VOLUME_REGULAR = 0.95f;

    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;

    /**
     * Result of the latest requestAudioFocus call; it reads as failed until onResume makes the
     * first request.
     */
    private int mSoundGrabResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

    /**
     * True only while this activity has paused the music app itself, so onPause resumes music it
     * paused and never music the user stopped.
     */
    private boolean mForcePausedMusic = false;

    /**
     * Overwritten in onCreate with the real mode; unsilenceRinger restores this value.
     */
    private int mRingerMode = AudioManager.RINGER_MODE_NORMAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "onCreate");

        // This player has no data source; every play*Sound goes through loadCue, which releases it
        // and creates a loaded one before playEarcon runs.
        mMediaPlayer = new MediaPlayer();

        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        mRingerMode = mAudioManager.getRingerMode();
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Entering ringer mode is: " + mRingerMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "onResume");
        requestAudioFocus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "onPause");
        // Null when the last MediaPlayer.create failed.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Dropping audio focus");
        mAudioManager.abandonAudioFocus(this);
        // Music is resumed only after focus has been abandoned, so the music app is not competing
        // with this activity's focus request.
        if (mForcePausedMusic)
            forcePlayMusic();
    }

    /**
     * Makes up to three requests: two for plain transient focus, then one that lets other audio
     * keep playing ducked. Example: if the first two are denied and the ducking request is
     * granted, it returns true. Only when all three fail does it return false, pausing music if
     * any is playing.
     */
    public boolean requestAudioFocus() {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Demanding audio focus...");
        mSoundGrabResult =
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (mSoundGrabResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "-- failed once, trying to gain transient focus again.");
            mSoundGrabResult =
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        if (mSoundGrabResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (Logger.DEVELOPMENT)
                Logger.d(TAG,
                    "-- failed twice, trying to gain transient focus with ducking");
            mSoundGrabResult =
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        if (mSoundGrabResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "-- Audio focus gained!");
            return true;
        }
        Logger.e(TAG, "could not gain Audio focus");
        // The pause happens only when music is actually active, so mForcePausedMusic is never set
        // when there would be nothing to resume.
        if (mAudioManager.isMusicActive()) {
            forcePauseMusic();
        }
        return false;
    }

    // Plays the loaded cue sound, quieter on a headset; skipped when routed through SCO
    private void playEarcon() {
        // The player is null after onPause or after a failed MediaPlayer.create, and then no cue
        // plays.
        if (mMediaPlayer != null) {
            // SCO is included in the headset test, but the check below skips playback on SCO, so
            // in practice the lower volume applies only to wired headsets and A2DP.
            if (mAudioManager.isWiredHeadsetOn() || mAudioManager.isBluetoothA2dpOn()
                || mAudioManager.isBluetoothScoOn()) {
                mMediaPlayer.setVolume(DESIRED_SOUND_PLAYBACK_VOLUME_HEADSET,
                    DESIRED_SOUND_PLAYBACK_VOLUME_HEADSET);
            } else {
                mMediaPlayer.setVolume(DESIRED_SOUND_PLAYBACK_VOLUME_REGULAR,
                    DESIRED_SOUND_PLAYBACK_VOLUME_REGULAR);
            }

            if (!mAudioManager.isBluetoothScoOn()) {
                mMediaPlayer.start();
            } else {
                if (Logger.DEVELOPMENT)
                    Logger.d(TAG, "Forgoing earcon because playing through SCO");
            }
        }
    }

    /**
     * Each cue swaps in a new player and releases the one before. MediaPlayer.create returns null
     * when it fails, and playEarcon then does nothing.
     */
    private void loadCue(int soundRes) {
        // Releasing first frees the previous cue's player before its reference is overwritten.
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        mMediaPlayer = MediaPlayer.create(this, soundRes);
    }

    protected void playSuccessSound() {
        Logger.d(TAG, "Cue sounds: Playing success sound");
        loadCue(R.raw.success);
        playEarcon();
    }

    protected void playFailureSound() {
        Logger.d(TAG, "Cue sounds: Playing failure sound");
        loadCue(R.raw.failure);
        playEarcon();
    }

    protected void playNoInputSound() {
        Logger.d(TAG, "Cue sounds: Playing no input sound");
        loadCue(R.raw.no_input);
        playEarcon();
    }

    protected void playOpenSound() {
        Logger.d(TAG, "Cue sounds: Playing open sound");
        loadCue(R.raw.open);
        playEarcon();
    }

    protected void stopSounds() {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Cue sounds: Stopping cue sounds");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss triggers an immediate re-request, which may pause active music if it is
        // denied again; a gain or a permanent loss is only logged.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "Audiofocus listener: Audiofocus lost, transient");
            requestAudioFocus();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "Audiofocus listener: Audiofocus gained");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "Audiofocus listener: Audiofocus lost");
        }
    }

    public void silenceRinger() {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "RingerMode change: Silencing the ringer from mode:" + mAudioManager.getRingerMode());
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        // The ringer is silenced only while the activity is not finishing and the screen is on;
        // otherwise it is left unchanged.
        if (!isFinishing() && pm.isScreenOn()) {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } else if (Logger.DEVELOPMENT && !pm.isScreenOn()) {
            Logger.d(TAG, "--- actually nope, we're not. The screen is off.");
        }
    }

    public void unsilenceRinger() {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "RingerMode change: UNsilencing the ringer from mode: " + mAudioManager.getRingerMode() + " to: " + mRingerMode);
        // Restores the mode read in onCreate, not whatever mode was in effect just before
        // silenceRinger or vibrateRinger ran.
        mAudioManager.setRingerMode(mRingerMode);
    }

    public void vibrateRinger() {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "RingerMode change: Setting the ringer to vibrate");
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    }

    private void forcePlayMusic() {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Trying to force play music, likely because audio focus grab failed initially");
        MusicPlayerLauncher.getInstance().pressPlay();
        mForcePausedMusic = false;
    }

    private void forcePauseMusic() {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Trying to force pause music, likely because audio focus grab failed");
        MusicPlayerLauncher.getInstance().pressPause();
        mForcePausedMusic = true;
    }
}
