/*
 * Defines the base for speech-to-text helpers: a constructor storing the context and listener that
 * subclasses use, the listener callbacks through which progress and results are reported, and four
 * lifecycle operations each implementation supplies.
 */
package com.motorola.hanashi.stt;

import android.content.Context;

import java.util.ArrayList;

public abstract class STTHelper {

    /**
     * Subclasses read resources, the files directory and Bluetooth state through this context.
     */
    protected final Context mContext;
    protected final STTHelperListener mSpeechHelperListener;

    protected STTHelper(Context context, STTHelperListener listener) {
        mContext = context;
        mSpeechHelperListener = listener;
    }

    /**
     * Used to let SpeechHelper clients know whenever something reportable happens, like recognition
     * errors, results, etc.
     */
    public interface STTHelperListener {

        public void onBufferReceived(byte[] buffer);

        public void onEndOfSpeech();

        /**
         * NuanceSTTHelper passes toolkit reason codes here after its translateRecognitionError
         * mapping.
         */
        public void onRecognitionError(int error);

        /**
         * NuanceSTTHelper passes at most one phrase, and an empty list when the confidence gates
         * reject a result.
         */
        public void onRecognitionSuccess(ArrayList<String> matches);

        public void onRmsChanged(float rmsdB);

        public void onBeginningOfSpeech();

        public void onRecognitionStarted();

        public void onVolumeLevelChanged(int level);

    }

    public abstract void destroy();

    public abstract boolean isNullified();

    public abstract void cancel();

    /**
     * NuanceSTTHelper returns false after destroy() or when starting recognition throws.
     */
    public abstract boolean recognize(String callingPackageName);

}
