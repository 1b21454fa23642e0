/*
 * Speaks a caller announcement through text-to-speech on the notification stream. start() creates
 * the engine, the engine calls onInit, and onInit calls readout(), which raises the stream volume,
 * takes audio focus and speaks. When the utterance finishes or fails, stop() shuts the engine down
 * and puts the volume and focus back. mTtsLock serializes start, readout and stop so they do not
 * race over mTts.
 */
package com.motorola.hanashi.util;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

import java.util.HashMap;
import java.util.Locale;

public class CallerIdAnnouncer implements TextToSpeech.OnInitListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "CallerIdAnnouncer";

    private static final String UTTERANCE_ID_CALLER_ANNOUNCE = "caller_id";
    private static final int TTS_STREAM = AudioManager.STREAM_NOTIFICATION;

    /**
     * This is a fraction of the stream's maximum volume, applied whatever the user's level was
     * before.
     */
    private static final double DESIRED_RATIO_OF_TTS_VOLUME = 0.8;

    private final Object mTtsLock = new Object();

    private final Context mContext;
    private final String mCallerId;

    /**
     * -1 means the volume was never saved, so restoreStream leaves the volume alone.
     */
    private int mStreamVolume = -1;
    private TextToSpeech mTts;
    private AudioManager mAudioManager;
    private final UtteranceProgressListener mListener = new UtteranceListener();

    public CallerIdAnnouncer(Context context, String callerId) {
        mContext = context;
        mCallerId = callerId;
    }

    public void start() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "start");
        }
        // mAudioManager has to be set here, before onInit can fire, because readout and stop both
        // use it.
        synchronized(mTtsLock) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            // fire up tts and wait for it to initialize
            mTts = new TextToSpeech(mContext, this);
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            readout();
        } else {
            Logger.w(TAG, "Tts init failed, status: " + status);
            // This path also runs restoreStream. mStreamVolume is still -1 here, so only the audio
            // focus is abandoned.
            stop();
        }
    }

    private void stop() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "stop");
        }

        synchronized (mTtsLock) {
            if (mTts != null) {
                mTts.stop();
                mTts.shutdown();
                mTts = null;
            }

            restoreStream();
        }
    }

    private void readout() {
        synchronized (mTtsLock) {
            // mTts is null if stop() has already run, for example after a failed init, so readout
            // does nothing.
            if (mTts == null) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Cannot readout, Tts is null");
                }
                return;
            }

            initStream();
            mTts.setOnUtteranceProgressListener(mListener);
            mTts.setLanguage(Locale.getDefault());

            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(TTS_STREAM));
            // An utterance id is needed for the progress listener to get onDone or onError, and
            // those callbacks are what trigger stop().
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID_CALLER_ANNOUNCE);

            String sayText = mContext.getString(R.string.prompt_call_announce, mCallerId);

            // QUEUE_FLUSH drops anything still queued on this engine, so only the announcement is
            // spoken.
            mTts.speak(sayText, TextToSpeech.QUEUE_FLUSH, params);
        }
    }

    private void initStream() {
        // The current level is saved before it is overwritten. Example: with a max of 7, the new
        // volume is (int)(0.8 × 7) = (int)5.6 = 5.
        mStreamVolume = mAudioManager.getStreamVolume(TTS_STREAM);
        int streamMax = mAudioManager.getStreamMaxVolume(TTS_STREAM);
        int newStreamVolume = (int) (DESIRED_RATIO_OF_TTS_VOLUME * streamMax);
        mAudioManager.setStreamVolume(TTS_STREAM, newStreamVolume, 0);
        requestAudioFocus();
    }

    private void restoreStream() {
        mAudioManager.abandonAudioFocus(this);
        if (mStreamVolume >= 0) {
            mAudioManager.setStreamVolume(TTS_STREAM, mStreamVolume, 0);
        }
    }

    private void requestAudioFocus() {
        // Transient exclusive focus is asked for first. If it is refused, a second request allows
        // other audio to keep playing at reduced volume, and the result of that second request is
        // not checked.
        int granted = mAudioManager.requestAudioFocus(this, TTS_STREAM,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // fall back to a focus request that lets other audio duck
            mAudioManager.requestAudioFocus(this, TTS_STREAM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    private void onUtteranceDone(String utteranceId) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Utterance done for: " + utteranceId);
        }
        stop();
    }

    private void onUtteranceError(String utteranceId) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Utterance error for: " + utteranceId);
        }
        stop();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            // Only a permanent loss gives up focus here. Transient losses and gains are ignored,
            // and speech keeps going.
            case AudioManager.AUDIOFOCUS_LOSS:
                mAudioManager.abandonAudioFocus(this);
                break;
            default:
                break;
        }
    }

    private class UtteranceListener extends UtteranceProgressListener {

        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            onUtteranceDone(utteranceId);
        }

        @Override
        public void onError(String utteranceId) {
            onUtteranceError(utteranceId);
        }
    }
}
