/*
 * Wraps one TextToSpeech engine so callers can speak prompts, insert silences and cancel speech,
 * with engine readiness and finished utterances reported back through a TTSHelperListener. The
 * constructor chooses the engine package from the default locale and a support check, and the
 * private TTSListener forwards the engine's init and completion callbacks to the caller. speak,
 * cancel and shutdown post their engine work to the main looper, so they return before that work
 * runs and it runs in posting order. shutdown and onBluetoothDisconnected share the
 * mAudioModeSetToInCall flag for restoring normal audio mode.
 */
package com.motorola.hanashi.tts;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;
import com.motorola.hanashi.util.HanashiUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TTSHelper implements AudioManager.OnAudioFocusChangeListener {

    private static String TAG = TTSHelper.class.getSimpleName();

    private Context mContext;

    private TTSHelperListener mTTSHelperListener;

    private static TTSHelper sTTSSingleton;

    private AudioManager mAudioManager;

    private boolean mAudioModeSetToInCall;

    private TTSListener mTTSListener;

    private TextToSpeech mTts;

    /**
     * Locale strings in Locale.toString form, such as "en_US", compared with the current default
     * locale to decide engine choice and embedded synthesis.
     */
    private List<String> mNuanceTTSLocales = new ArrayList<String>();

    /**
     * Assigned only in speak and never reset, so once true it stays true for every later utterance
     * of this instance.
     */
    private boolean mUseLocalTts = false;

    /**
     * onInitComplete reports the combined result computed in TTSListener.onInit, not the raw
     * engine status.
     */
    public interface TTSHelperListener {
        public void onUtteranceCompleted(String id);
        public void onInitComplete(boolean success);
    }

    /**
     * Engine initialisation is asynchronous, so the engine is not ready when this returns; callers
     * should wait for onInitComplete before speaking.
     */
    public TTSHelper(Context context, TTSHelperListener listener) {
        this.mContext = context;
        mTTSListener = new TTSListener();
        this.mTTSHelperListener = listener;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAudioModeSetToInCall = false;
        String[] locs = context.getResources().getStringArray(R.array.nuance_tts_preferred_locales);
        if (locs != null && locs.length > 0) {
            mNuanceTTSLocales.addAll(Arrays.asList(locs));
        }

        // Use the Nuance engine for locales it is preferred for, when it is supported;
        // otherwise use the Google engine.
        if (HanashiUtils.isNuanceTTSSupported(mContext) && mNuanceTTSLocales.contains(Locale.getDefault().toString())) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Specifying Nuance as TTS for this locale. (" + Locale.getDefault().toString() + ")");
            }
            // The third argument names the engine package to bind, overriding the system default
            // engine.
            mTts = new TextToSpeech(mContext, mTTSListener, "com.motorola.tts");
        } else {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Using the google TTS engine for the current locale. (" + Locale.getDefault().toString() + ")");
            }
            mTts = new TextToSpeech(context, mTTSListener, "com.google.android.tts");
        }

        // Without this registration the engine would not report finished utterances and
        // onUtteranceCompleted would never reach the caller.
        mTts.setOnUtteranceCompletedListener(mTTSListener);
    }

    /**
     * Unlike shutdown, this releases the engine at once on the calling thread and leaves audio
     * mode and audio focus untouched.
     */
    public void destroy() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Destroying TTS speech helper");
        }

        mTts.shutdown();
    }

    /**
     * Being posted, the stop runs after any speak already posted to the main looper, so a prompt
     * queued just before cancel is stopped too.
     */
    public void cancel() {
        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            public void run() {
                if (mTts != null && mTts.isSpeaking()) {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Cancelling utterance");
                    }
                    mTts.stop();
                }
            }
        });
    }

    /**
     * Reads the static STREAM_TTS constant by reflection, passing null to getInt because the field
     * is static; if the field is missing or unreadable the fallback 3 is returned.
     */
    private int getTTSStreamType() {
        // Defaults to AudioManager.STREAM_MUSIC
        int streamType = 3;

        try {
            Field field = AudioManager.class.getField("STREAM_TTS");
            streamType = field.getInt(null);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "IllegalAccessException: " + e.toString());
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "IllegalArgumentException: " + e.toString());
        } catch (NoSuchFieldException e) {
            Logger.e(TAG, "NoSuchFieldException: " + e.toString());
        }

        return streamType;
    }

    /**
     * Only the engine stop and release are posted; the audio mode reset and focus abandon run
     * immediately, so they happen before the engine actually stops.
     */
    public void shutdown()
    {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "TTS is shutting down");
        }

        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            public void run() {
                if (mTts != null) {
                    if (mTts.isSpeaking()) {
                        mTts.stop();
                    }
                    mTts.shutdown();
                }
            }
        });

        if (mAudioModeSetToInCall) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Audio mode set to Normal 1");
            }
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioModeSetToInCall = false;
        }

        Logger.w(TAG, "AUDIOFOCUS: Abandoning audio focus");
        // Passing this matches the listener instance implemented by this class.
        mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Runs on the calling thread rather than being posted, so a silence requested right after
     * speak can be queued ahead of that prompt; with no utterance id no completion is reported for
     * it.
     */
    public void playPause(long milliseconds, boolean flush) {
        HashMap<String, String> map = null;

        if (flush) {
            mTts.playSilence(milliseconds, TextToSpeech.QUEUE_FLUSH, map);
        } else {
            mTts.playSilence(milliseconds, TextToSpeech.QUEUE_ADD, map);
        }
    }

    /**
     * Defaults allowSco to true.
     */
    public void speak(String prompt, final String utteranceId, final boolean isFlush) {
        speak(prompt, utteranceId, isFlush, true);
    }

    public boolean isSpeaking() {
        return mTts.isSpeaking();
    }

    public void speak(final String prompt, final String utteranceId, final boolean isFlush,
            boolean allowSco) {
        Logger.i(TAG, "TTS is now trying to speak");

        // Rebuilds the engine with the system default engine, not the locale-based choice made in
        // the constructor.
        if (mTts == null) {
            mTts = new TextToSpeech(mContext, mTTSListener);
            mTts.setOnUtteranceCompletedListener(mTTSListener);

            Logger.w(TAG, "----- TTS was null, had to create a new one");
        }

        // When Nuance is installed but not the default engine, reapply the current locale
        if (mNuanceTTSLocales.contains(Locale.getDefault().toString())) {
            for (TextToSpeech.EngineInfo engine : mTts.getEngines()) {
                if ("com.motorola.tts".equals(engine.name)) {
                    if (!"com.motorola.tts".equals(mTts.getDefaultEngine())) {
                        mTts.setLanguage(Locale.getDefault());
                    }
                }
            }
        }

        // Embedded synthesis is requested only when the locale is preferred and the support check
        // passes.
        if (mNuanceTTSLocales.contains(Locale.getDefault().toString())) {
            if (HanashiUtils.isNuanceTTSSupported(mContext)) {
                mUseLocalTts = true;
            }
        }

        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            public void run() {
                // The utterance id lets the engine report completion of this prompt under the same
                // id through TTSListener.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                Logger.i(TAG, "Playing prompt with id: " + utteranceId);

                // QUEUE_FLUSH drops anything queued or playing; QUEUE_ADD appends after it.
                int queueMode = isFlush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;

                // Start with STREAM_TTS where the platform provides it
                int streamType = getTTSStreamType();

                // While Bluetooth SCO is on, use the voice call stream
                AudioManager am = (AudioManager) mContext
                        .getSystemService(Context.AUDIO_SERVICE);
                if (am.isBluetoothScoOn()) {
                    streamType = AudioManager.STREAM_VOICE_CALL;
                }

                // Finally set the parameter
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.toString(streamType));

                // Asks the engine for on-device synthesis and rules out network synthesis.
                if (mUseLocalTts) {
                    params.put(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS, "true");
                    params.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, "false");
                }

                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "TTS Stream Type is set to: " + streamType + " at vol: " +
                            am.getStreamVolume(streamType));
                }

                // A non-SUCCESS result is only logged, so the caller receives no error and no
                // completion callback for this id.
                int result = mTts.speak(prompt, queueMode, params);
                if (result != TextToSpeech.SUCCESS) {
                    Logger.w(TAG, "Unable to utter prompt");

                }
            }
        });
    }

    /**
     * Stops SCO only if it is on, then restores normal mode if this helper had flagged in-call
     * mode.
     */
    public void onBluetoothDisconnected(int profile) {
        if (mAudioManager.isBluetoothScoOn()) {
            mAudioManager.stopBluetoothSco();
        }

        if (mAudioModeSetToInCall) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Audio manager mode set to Normal");
            }
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioModeSetToInCall = false;
        }
    }

    /**
     * Only logs focus changes; playback is not paused or stopped here.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "onAudioFocusChange: Loss-transient");
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "onAudioFocusChange: Gain");
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "onAudioFocusChange: Loss");
            }
        }
    }

    private class TTSListener implements TextToSpeech.OnUtteranceCompletedListener, TextToSpeech.OnInitListener {

        @Override
        public void onUtteranceCompleted(String utteranceId) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "onUtteranceCompleted with id: " + utteranceId);
            }

            mTTSHelperListener.onUtteranceCompleted(utteranceId);
        }

        @Override
        public void onInit(int status) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "onInit with status: " + status);
            }

            // Reports failure unless both speech recognition is available and the engine started,
            // e.g. a working engine with no recognizer still yields false.
            boolean success = SpeechRecognizer.isRecognitionAvailable(mContext)
                    && status == TextToSpeech.SUCCESS;

            mTTSHelperListener.onInitComplete(success);
        }
    }
}
