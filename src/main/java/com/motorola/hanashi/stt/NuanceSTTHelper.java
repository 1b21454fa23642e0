/*
 * Runs on-device speech recognition with the dragon toolkit recognizer, matching speech against a
 * fixed phrase list from resources and reporting events to an STTHelperListener. The constructor
 * starts asynchronous initialization; when the recognizer reports it has loaded, the grammar is
 * compiled and, if still missing, the microphone source is created. recognize() then wires a fresh
 * energy pipe to the microphone source and starts recognition, and the speech-detection and result
 * callbacks stop the recording and forward events. mRecognizerLock guards the recognizer and
 * microphone source, which destroy(), cancel(), recognize() and the load callback all touch; after
 * destroy() the recognizer is null and recognize() returns false.
 */
package com.motorola.hanashi.stt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;
import com.motorola.hanashi.ui.BaseFlowActivity;
import com.motorola.hanashi.util.AnalyticsHelper;
import com.motorola.hanashi.util.HanashiUtils;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.elvis.Constraint;
import com.ixnotec.dragon.toolkit.elvis.ElvisConfig;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.elvis.ElvisLanguage;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.elvis.ElvisResult;
import com.ixnotec.dragon.toolkit.elvis.Grammar;
import com.ixnotec.dragon.toolkit.elvis.WordSlot;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NuanceSTTHelper extends STTHelper {
    private static String TAG = "NuanceSTTHelper";
    /**
     * Language-pack directory handed to the toolkit FileManager as the place to load recognizer
     * data from.
     */
    private static final String ELVIS_LANGUAGE_PACKS_DIR =
            "/system/vendor/moto/audiomonitor/";
    /**
     * Keyed by Locale.toString() form such as "en_US"; filled in the static block at the end of
     * the class.
     */
    private static final HashMap<String, ElvisLanguage> sLocaleMap;
    private static final ElvisLanguage DEFAULT_LANGUAGE;
    /**
     * Gate threshold used instead of MIN_STT_RESULT_GATE_CONFIDENCE when a Bluetooth headset is
     * available at the moment a result arrives.
     */
    private static final int MIN_STT_RESULT_GATE_CONFIDENCE_WITH_BT = 12;
    private static final int MIN_STT_RESULT_GATE_CONFIDENCE = 29;
    /**
     * Overall confidence floor; with 0, only a negative confidence value rejects a result.
     */
    private static final int MIN_STT_RESULT_CONFIDENCE = 0;

    private FileManager mFileManager;
    /**
     * Shared across recognize() calls and created only when null, so its sample rate stays fixed
     * by the Bluetooth state seen at creation; stopRecording() stops it but never clears it.
     */
    private RecorderSource mSource;
    private final Object mRecognizerLock = new Object();
    /**
     * Set to null by destroy(); isNullified() and recognize() test this field under the lock.
     */
    private ElvisRecognizer mElvisRecognizer;
    /**
     * Set true when a grammar rebuild completes and false when the rebuild reports an error.
     */
    private boolean mGrammarLoaded;
    /**
     * Replaced by a new pipe on every recognize() call; stopRecording() disconnects whichever pipe
     * is current.
     */
    private AudioEnergyCalculatorPipe mAudioPipe;
    private ElvisRecognizer.ResultListener mResultListener;
    private ElvisRecognizer.RebuildListener mRebuildListener;

    /**
     * Helper class for handling speech recognition the way we need.
     */
    NuanceSTTHelper(Context context, STTHelperListener listener) {
        super(context, listener);
        if (Logger.DEVELOPMENT) Logger.d(TAG, "Constructor");

        // A load callback arriving on another thread blocks in isNullified() and in its own
        // synchronized block until this initialization returns.
        synchronized (mRecognizerLock) {
            initializeRecognizer();
        }
    }

    /**
     * Creates the file manager, both listeners and the recognizer, picks language and sample rate,
     * then starts asynchronous initialization. The listeners must exist before initialize runs
     * because the load callback passes mRebuildListener on, and recognize() later hands
     * mResultListener to the recognizer.
     */
    private void initializeRecognizer() {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "Init recognizer");

        mFileManager = new FileManager(mContext, ".jpg",
                "elvis", 0, false,
                0, false, null,
                "elvis", ELVIS_LANGUAGE_PACKS_DIR);

        mRebuildListener = new ElvisRecognizer.RebuildListener() {

            @Override
            public void onError(ElvisError error) {
                if (Logger.DEVELOPMENT) Logger.d(TAG, "Rebuild grammar error: ", error);

                mGrammarLoaded = false;
                // Rebuild failures reach the client through the same error callback as recognition
                // failures, after code translation.
                mSpeechHelperListener.onRecognitionError(
                        translateRecognitionError(error.getReasonCode()));
            }

            @Override
            public void onComplete(Grammar grammar, List<ElvisRecognizer.RebuildListener.SkippedWord> skippedWords) {
                if (Logger.DEVELOPMENT) Logger.d(TAG, "Rebuild grammar complete, skipped words: ", skippedWords);

                // setActiveConstraints is skipped when the compiled grammar returns null
                // constraints.
                List<Constraint> constraints = grammar.getConstraints();
                if (constraints != null) {
                    mElvisRecognizer.setActiveConstraints(constraints);
                }
                mGrammarLoaded = true;
            }
        };

        mResultListener = new ElvisRecognizer.ResultListener() {

            @Override
            public void onResult(ElvisResult result) {
                if (Logger.DEVELOPMENT) Logger.d(TAG, "onResult: ", result);

                // Recording is stopped before the listener is notified, on both the no-choice and
                // the choice branch.
                stopRecording();

                // A result without choices is reported as reason code 2, which
                // translateRecognitionError turns into 7.
                if (result.getChoiceCount() <= 0) {
                    mSpeechHelperListener
                            .onRecognitionError(translateRecognitionError(2));
                } else {
                    ArrayList<String> tokens = new ArrayList<String>(1);

                    int resultConfidence = result.getConfidence();
                    int resultGateConfidence = result.getGateConfidence();
                    // The headset check runs per result, so the threshold follows the current
                    // Bluetooth state even if it differs from the one that set the sample rate at
                    // initialization.
                    int minAcceptableGateConfidence = HanashiUtils.isBluetoothAvailable(
                            mContext, BluetoothProfile.HEADSET) ?
                            MIN_STT_RESULT_GATE_CONFIDENCE_WITH_BT : MIN_STT_RESULT_GATE_CONFIDENCE;

                    // Both gates must pass: a result with confidence 40 and gate confidence 20 is
                    // accepted with a headset available (20 >= 12) but rejected without one (20 <
                    // 29).
                    if (resultConfidence >= MIN_STT_RESULT_CONFIDENCE
                            && resultGateConfidence >= minAcceptableGateConfidence) {
                        // Only the top choice is kept, so the list holds at most one phrase.
                        tokens.add(result.getChoiceList().get(0).toString());
                    }

                    if (Logger.DEVELOPMENT) Logger.d(TAG, "Got result: ", tokens);
                    if (Logger.DEVELOPMENT) Logger.d(TAG, "--- with confidence:", resultConfidence);
                    if (Logger.DEVELOPMENT) Logger.d(TAG, "--- with gate confidence:", resultGateConfidence);

                    logTokens(tokens, resultConfidence, resultGateConfidence);

                    // Success is reported even when the gates rejected the result; the list is
                    // then empty.
                    mSpeechHelperListener.onRecognitionSuccess(tokens);
                }
            }

            // Counts whitespace-separated words after trimming: "  call  mom " gives 2, and null
            // gives 0.
            public int wordCount(String phrase) {
               return (phrase == null) ? 0 : phrase.trim().split("\\s+").length;
            }

            // Builds one analytics event per result with flow id, tokens, word count and both
            // confidences, and sends it through AnalyticsHelper.
            private void logTokens(ArrayList<String> tokens, int resultConfidence, int resultGateConfidence) {
                String flowId = "unknown";
                // The flow id is used only when a flow is active and the id is non-null; otherwise
                // the event says "unknown".
                if (HanashiUtils.isFlowActive() && BaseFlowActivity.getFlowId() != null) {
                    flowId = BaseFlowActivity.getFlowId();
                }
                String tokens2check = "";
                if (tokens.size() > 0) {
                    tokens2check = tokens.get(0);
                }
                HashMap<String, String> attributes = new HashMap<String, String>();
                attributes.put("type", TAG);
                attributes.put("result",
                        "Got Tokens");
                attributes.put("flowid", flowId);
                // Strips the list brackets from toString(): ["call mom"] becomes "call mom", and
                // an empty list becomes "".
                attributes.put("tokens",
                        tokens.toString().replaceAll("^\\[|\\]$", ""));
                // Counts the first token, or the empty string when the gates rejected the result.
                attributes.put("wordcount", String.valueOf(wordCount(tokens2check)));
                attributes.put("conf", String.valueOf(resultConfidence));
                attributes.put("gate_conf", String.valueOf(resultGateConfidence));
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Checking in for flowId: " + flowId + " tokens: "
                            + tokens.toString().replaceAll("^\\[|\\]$", "")  + " with conf: " + String.valueOf(resultConfidence));
                }

                AnalyticsHelper.logHanishiEvent(mContext, attributes);
            }

            @Override
            public void onError(ElvisError error) {
                if (Logger.DEVELOPMENT) Logger.d(TAG, "Recognition error, reason ", error.getReason(),
                        ", code: ", error.getReasonCode());

                // As in onResult, audio is stopped before the translated error is forwarded.
                stopRecording();

                mSpeechHelperListener.onRecognitionError(
                        translateRecognitionError(error.getReasonCode()));
            }
        };

        mElvisRecognizer = ElvisRecognizer.createElvisRecognizer(mFileManager);
        if (Logger.DEVELOPMENT) mElvisRecognizer.enableVerboseAndroidLogging(true);

        // The default locale's string form picks the language: "de_DE" maps to German, while
        // "en_AU" or "de_AT" is absent from the map and falls back.
        String locale = Locale.getDefault().toString();
        ElvisLanguage lang = sLocaleMap.get(locale);
        if (lang == null) {
            // Use default (US English)
            if (Logger.DEVELOPMENT) Logger.d(TAG, "Unsupported locale. Fallback to default");
            lang = DEFAULT_LANGUAGE;
        }

        if (Logger.DEVELOPMENT) Logger.d(TAG, "Locale: ", locale, ", using language: ", lang);

        // Read once here; the same flag sets the config rate and the microphone format created in
        // the load callback.
        final boolean useBt = HanashiUtils.isBluetoothAvailable(mContext.getApplicationContext(),
                BluetoothProfile.HEADSET);

        if (Logger.DEVELOPMENT) Logger.d(TAG, "Using bluetooth: ", useBt);

        // 8000 Hz with a Bluetooth headset and 16000 Hz otherwise, matching PCM_8k and PCM_16k in
        // initMicSource.
        int hz = useBt ? 8000 : 16000;

        if (Logger.DEVELOPMENT) Logger.d(TAG, "Recognizer config frequency: ", hz);

        mElvisRecognizer.initialize(new ElvisConfig(lang, hz), "default",
                new ElvisRecognizer.InitializeListener() {
                    @Override
                    public void onLoaded(ElvisRecognizer elvis, boolean success) {
                        if (Logger.DEVELOPMENT) Logger.d(TAG, "onLoaded, success: ", success);

                        // Loading is skipped when initialization failed or when destroy() nulled
                        // the recognizer while initialization was running.
                        if (success && !isNullified()) {
                            if (Logger.DEVELOPMENT) Logger.d(TAG, "Loading state and grammar");

                            // The grammar comes from createGrammar(); the outcome of compiling it
                            // arrives in mRebuildListener.
                            elvis.loadStateAndGrammar(
                                    createGrammar(), mRebuildListener);
                            synchronized (mRecognizerLock) {
                                // recognize() may already have created the source if it ran before
                                // loading finished; the null check keeps that source.
                                if (mSource == null) {
                                    initMicSource(useBt);
                                }
                            }
                        } else {
                            if (Logger.DEVELOPMENT) {
                                Logger.d(TAG, "Cannot load state and grammar. Load failed.");
                                if (isNullified())
                                    Logger.d(TAG, "--- recognizer was null");
                                if (!success) {
                                    Logger.d(TAG, "--- could not load correctly");
                                }
                            }
                        }
                    };
                });
    }

    /**
     * Stops recording, asks the recognizer to release itself and drops the reference at once
     * instead of waiting for onReleased, so isNullified() returns true and recognize() refuses
     * right after this call. A second call only stops recording again.
     */
    @Override
    public void destroy() {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "destroy");

        synchronized (mRecognizerLock) {
            stopRecording();
            if (mElvisRecognizer != null) {
                mElvisRecognizer.release(new ElvisRecognizer.ReleaseListener() {

                    @Override
                    public void onReleased(ElvisRecognizer elvis) {
                        if (Logger.DEVELOPMENT) Logger.d(TAG, "Recognizer has been released. Setting to null");
                    }
                });
                mElvisRecognizer = null;
            }
        }
    }

    /**
     * Reads under the lock so the result is consistent with concurrent destroy() calls.
     */
    @Override
    public boolean isNullified() {
        synchronized (mRecognizerLock) {
            return mElvisRecognizer == null;
        }
    }

    /**
     * Stops audio and cancels both a pending grammar rebuild and a running recognition; unlike
     * destroy(), the recognizer reference is kept, so recognize() can still be called later.
     */
    @Override
    public void cancel() {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "Cancelling recognition");

        synchronized (mRecognizerLock) {
            stopRecording();

            if (mElvisRecognizer != null) {
                mElvisRecognizer.cancelRebuild();
                mElvisRecognizer.cancelRecognition();
            }
        }
    }

    /**
     * Returns false when the helper was destroyed or when any step throws; true means recognition
     * was started and its outcome arrives through mResultListener.
     */
    @Override
    public boolean recognize(String callingPackageName) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "recognize");

        synchronized (mRecognizerLock) {
            try {
                if (mElvisRecognizer == null) {
                    Logger.w(TAG, "STT was destroyed and recognizer is null");

                    return false;
                } else {

                    if (Logger.DEVELOPMENT) Logger.d(TAG, "Recognizer was not null...");

                    // Each call gets a new pipe whose energy readings are forwarded to the
                    // listener as onRmsChanged.
                    mAudioPipe = new AudioEnergyCalculatorPipe(new AudioEnergyListener() {

                        @Override
                        public void onEnergyLevelAvaiable(float energyLevel) {
                            mSpeechHelperListener.onRmsChanged(energyLevel);
                        }
                    });

                    // Covers a call made before the load callback created the source; the
                    // Bluetooth flag is read now rather than reused from initialization.
                    if (mSource == null) {
                        if (Logger.DEVELOPMENT) Logger.d(TAG, "mSource was null");

                        final boolean useBt = HanashiUtils.isBluetoothAvailable(
                                mContext.getApplicationContext(), BluetoothProfile.HEADSET);

                        initMicSource(useBt);
                    } else if (mAudioPipe == null) {
                        if (Logger.DEVELOPMENT) Logger.d(TAG, "Audiopipe was null");
                    }

                    // Connect audio pipe and source.
                    mAudioPipe.connectAudioSource(mSource);

                    // Set our recorder source listener
                    mSource.startRecording(new RecorderSource.Listener() {

                        @Override
                        public void onStopped(RecorderSource recorder) {
                            if (Logger.DEVELOPMENT) Logger.d(TAG, "onStopped");


                        }

                        // The client's onRecognitionStarted is tied to the microphone actually
                        // starting, not to the startRecognition call below.
                        @Override
                        public void onStarted(RecorderSource recorder) {
                            if (Logger.DEVELOPMENT) Logger.d(TAG, "onRecognitionStarted");

                            mSpeechHelperListener.onRecognitionStarted();
                        }
                    });

                    // Recognition logs go under the app's files directory in an "elvis"
                    // subdirectory.
                    mElvisRecognizer.enableRecognitionLogging(
                            new File(mContext.getFilesDir(), "elvis").toString(),
                            "elvis", 60000);

                    // Start recognition
                    mElvisRecognizer.startRecognition(mAudioPipe, new SpeechDetectionListener() {

                        // Speech-detection callbacks are separate from the result listener; end of
                        // speech stops audio before the result arrives, and onResult then calls
                        // stopRecording() a second time.
                        @Override
                        public void onStartOfSpeech() {
                            if (Logger.DEVELOPMENT) Logger.d(TAG, "start of speech");

                            mSpeechHelperListener.onBeginningOfSpeech();
                        }

                        @Override
                        public void onEndOfSpeech() {

                            if (Logger.DEVELOPMENT) Logger.d(TAG, "end of speech");

                            // Consider that speech is ended when we get this callback.
                            stopRecording();

                            mSpeechHelperListener.onEndOfSpeech();
                        }
                    }, mResultListener);

                    return true;
                }
            } catch (Throwable ex) {
                // Any Throwable, including runtime errors from the toolkit, is logged and turned
                // into false.
                Logger.w(TAG, "Unable to start recognition ", ex);
                return false;
            }
        }
    }

    /**
     * PCM_8k for Bluetooth and PCM_16k otherwise; both callers hold mRecognizerLock when they call
     * this.
     */
    private void initMicSource(final boolean useBt) {
        AudioType type = useBt ? AudioType.PCM_8k : AudioType.PCM_16k;

        if (Logger.DEVELOPMENT) Logger.d(TAG, "Init microphone, using bluetooth: ", useBt,
                ", frequency: ", type.frequency);

        mSource = new MicrophoneRecorderSource(type);
    }

    /**
     * Disconnects the energy pipe first, then stops the microphone; both are null-checked, so it
     * can run before any recognize() call or after destroy(). It does not take the lock itself:
     * destroy(), cancel() and recognize() call it under the lock, while the toolkit callbacks call
     * it without.
     */
    private void stopRecording() {
        Logger.d(TAG, "Stopping recording");

        if (mAudioPipe != null) {
            mAudioPipe.disconnectAudioSource();
            Logger.d(TAG, "--- audio pipe closing");
        }

        if (mSource != null) {
            mSource.stopRecording();
            Logger.d(TAG, "--- mSource stopping");
        }
    }

    /**
     * Reason code 0 becomes 6 and 2 becomes 7; every other code passes through unchanged.
     */
    private int translateRecognitionError(final int error) {
        int retval = error;

        switch (retval) {
        case 0:
            retval = 6;
            break;
        case 2:
            retval = 7;
            break;
        }

        return retval;
    }

    /**
     * Builds a one-slot grammar: every string in the prompt_match_aov array becomes a word in slot
     * anyString, and the single constraint runs start, then anyString, then end, so a match is one
     * entry from that list.
     */
    private Grammar createGrammar() {
        String[] stringArray = mContext.getResources().getStringArray(R.array.prompt_match_aov);
        List<WordSlot> wordSlots = new ArrayList<WordSlot>();
        List<Constraint> constraints = new ArrayList<Constraint>();

        WordSlot anyString = new WordSlot("anyString");

        for (int i = 0; i < stringArray.length; i++) {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "Grammar: " + stringArray[i]);
            anyString.addWord(new Word(stringArray[i]));
        }

        wordSlots.add(anyString);

        Constraint anyConst = new Constraint("anyConst");
        anyConst.addTransition("_CONSTRAINT_CLASS_START", "anyString", 0);
        anyConst.addTransition("anyString", "_CONSTRAINT_CLASS_END", 0);
        constraints.add(anyConst);

        Grammar grammar = Grammar.createGrammar(wordSlots, constraints);

        return grammar;
    }

    static {
        // Nine locales get their own language; every other locale falls back to DEFAULT_LANGUAGE
        // in initializeRecognizer.
        sLocaleMap = new HashMap<String, ElvisLanguage>();
        sLocaleMap.put("en_US", ElvisRecognizer.Languages.UNITED_STATES_ENGLISH);
        sLocaleMap.put("en_GB", ElvisRecognizer.Languages.BRITISH_ENGLISH);
        sLocaleMap.put("fr_CA", ElvisRecognizer.Languages.CANADIAN_FRENCH);
        sLocaleMap.put("fr_FR", ElvisRecognizer.Languages.EUROPEAN_FRENCH);
        sLocaleMap.put("es_US", ElvisRecognizer.Languages.US_SPANISH);
        sLocaleMap.put("es_ES", ElvisRecognizer.Languages.EUROPEAN_SPANISH);
        sLocaleMap.put("pt_BR", ElvisRecognizer.Languages.BRAZILIAN_PORTUGUESE);
        sLocaleMap.put("it_IT", ElvisRecognizer.Languages.ITALIAN);
        sLocaleMap.put("de_DE", ElvisRecognizer.Languages.GERMAN);

        DEFAULT_LANGUAGE = ElvisRecognizer.Languages.UNITED_STATES_ENGLISH;
    }

    /**
     * Uses the same lookup as initializeRecognizer, so true means the locale gets its own language
     * rather than the fallback. A null locale, or one with a variant such as "en_US_POSIX",
     * returns false.
     */
    static final boolean isLocaleSupported(Locale locale) {
        // The map is keyed by the locale's string form, e.g. "en_US"
        if (sLocaleMap.get(locale != null ? locale.toString() : null) == null) {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "Locale: ", locale, " is NOT supported");
            return false;
        } else {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "Locale: ", locale, " is supported");
            return true;
        }
    }
}
