/*
 * Wraps the platform SpeechRecognizer for an STTHelper. The constructor creates the recognizer and
 * attaches an inner RecognitionListener that forwards its callbacks to the STTHelperListener held
 * by the superclass. recognize, cancel and destroy post their recognizer work to the main looper,
 * and recognize recreates the recognizer if destroy has cleared it. Partial and final results are
 * both reported as successes and logged as an analytics event with the flow id, tokens, the best
 * token's word count and the first confidence score. Audio buffers and RMS values are also turned
 * into volume and energy figures for the listener.
 */
package com.motorola.hanashi.stt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.ui.BaseFlowActivity;
import com.motorola.hanashi.util.AnalyticsHelper;
import com.motorola.hanashi.util.HanashiUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
*
* STTHelper specific for the Google SpeechRecognizer service
*
*/
public class GoogleSTTHelper extends STTHelper {

    private static String TAG = GoogleSTTHelper.class.getSimpleName();

    // Factor applied to the RMS level before it is relayed to the listener.
    private static int ENERGY_MULTIPLIER = 6;

    /**
     * Set to null by destroy's posted runnable; null means destroyed and makes recognize build a
     * new instance.
     */
    private SpeechRecognizer mRecognizer;

    /**
     * A single listener instance, reused whenever the recognizer is recreated.
     */
    private STTListener mGoogleListener = new STTListener();

    private String mSTTObjectTag;

    /**
    * 
     * 	Creates a new instance of helper
     *	@param context context used to create the speech recognizer
     *	@param speechHelperListener listener that receives the recognition callbacks
     *	@param STTObjectTag tag identifying this recognizer in logs
     *
     */
    GoogleSTTHelper(Context context, STTHelperListener speechHelperListener, String STTObjectTag) {
        super(context, speechHelperListener);
        // Created on the calling thread, unlike the recreation in recognize, which runs on the
        // main looper.
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mRecognizer.setRecognitionListener(mGoogleListener);
        mSTTObjectTag = STTObjectTag;
    }

    /** Destroys this recognizer and releases its associated resources */
    public void destroy() {

        Logger.d(TAG, "Destroying speech helper");
        // Work is posted to the main looper, so it runs after any recognize or cancel posted
        // earlier from the same thread. The null check makes a second destroy do nothing.
        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            public void run() {
                if (mRecognizer != null) {
                    try {
                        mRecognizer.destroy();
                    } catch (IllegalArgumentException ex) {
                        Logger.w(TAG, ex, "Error destroy SpeechRecognizer service ");
                    }
                    // Cleared even when destroy threw, so isNullified reports true either way.
                    nullify();
                }
            }
        });
    }

    /** Cancel current recognition, if any */
    public void cancel() {
        if (Logger.DEVELOPMENT) {Logger.d(TAG, "Cancelling recognition");}
        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            public void run() {
                if (mRecognizer != null) {
                    mRecognizer.cancel();
                }
            }
        });
    }

    private void nullify()
    {
        mRecognizer = null;
    }

    /** Whether this object has been destroyed */
    public boolean isNullified() {

        // Only becomes true once the posted destroy runnable has run on the main thread, not as
        // soon as destroy returns.
        return mRecognizer == null;
    }

    /**
    * 
     * 	Commands the recognized to start listening
     *	@param callingPackageName Calling package name passed to the recognizer
     *	@return True if the recognition start could be scheduled
     *
     */
    public boolean recognize(String callingPackageName) {
        boolean result = true;

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Recognizer is now using:  " + mSTTObjectTag);
        }
        try {
            // Uses the free-form language model; the calling package is passed under the raw extra
            // key calling_package.
            final Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            recognizerIntent.putExtra("calling_package", callingPackageName);

            // recreate the recognizer on the main thread if it was destroyed
            Handler updateUi = new Handler(Looper.getMainLooper());
            // The runnable runs later, so a true result only means the request was posted;
            // anything thrown while starting to listen is not reflected in this result.
            updateUi.post(new Runnable() {
                public void run() {
                    if (mRecognizer != null) {
                        mRecognizer.startListening(recognizerIntent);
                    } else {
                        // Rebuilt with the same listener, so callbacks keep reaching the helper
                        // after a destroy.
                        mRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
                        mRecognizer.setRecognitionListener(mGoogleListener);
                        mRecognizer.startListening(recognizerIntent);
                    }
                }
            });
        }  catch (Exception e) {
            Logger.w(TAG, "Unable to start recognition", e);
            result = false;
        }
        return result;
    }

    // Returns the number of words in the string argument. Returns 0 for a null or
    // blank argument.
    public int wordCount(String s) {

        // Trimming first avoids an empty leading element from split. For example, "  turn on  wifi
        // " trims to "turn on  wifi" and splits on runs of whitespace into 3 words.
        return s == null || s.trim().isEmpty() ? 0 : s.trim().split("\\s+").length;
    }

    private void logTokens(ArrayList<String> tokens, String confidence) {
        // Falls back to unknown when no flow is active or the activity has no flow id.
        String flowId = "unknown";
        if(HanashiUtils.isFlowActive()) {
            if (BaseFlowActivity.getFlowId() != null) {
                flowId = BaseFlowActivity.getFlowId();
            }
        }

        // strip the surrounding brackets of the list representation
        String jsonList = tokens.toString().replaceAll("^\\[|\\]$", "");
        // The word count comes from the first token only; with no tokens, the empty string counts
        // as 0.
        String bestToken = "";
        if (tokens.size() > 0) {
            bestToken = tokens.get(0);
        }

        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("type", TAG);
        attributes.put("result", "Got Tokens");
        attributes.put("flowid", flowId);
        attributes.put("tokens", jsonList);
        attributes.put("wordcount", String.valueOf(wordCount(bestToken)));
        attributes.put("conf", confidence);
        // The same confidence string is stored under both conf and gate_conf.
        attributes.put("gate_conf", confidence);

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Checking in tokens with conf: " + confidence +
                    " for flowid: " + flowId);
        }
        AnalyticsHelper.logHanishiEvent(mContext, attributes);
    }

    private class STTListener implements RecognitionListener {

        /** {@inheritDoc} */
        @Override
        public void onBeginningOfSpeech() {
            mSpeechHelperListener.onBeginningOfSpeech();
        }

        /** {@inheritDoc} */
        @Override
        public void onBufferReceived(byte[] buffer) {
            mSpeechHelperListener.onBufferReceived(buffer);
            // Reads the first two bytes as a signed short in ByteBuffer's default big-endian
            // order. Math.abs works on the value promoted to int, so -32768 becomes 32768.
            ByteBuffer buf = ByteBuffer.wrap(buffer);
            int bufferReceived = Math.abs(buf.getShort());
            Logger.d(TAG, "onBufferReceived: " + bufferReceived);
            mSpeechHelperListener.onVolumeLevelChanged(bufferReceived);
        }

        /** {@inheritDoc} */
        @Override
        public void onEndOfSpeech() {
            mSpeechHelperListener.onEndOfSpeech();
        }

        /** {@inheritDoc} */
        @Override
        public void onError(int error) {
            mSpeechHelperListener.onRecognitionError(error);
        }

        /** {@inheritDoc} */
        @Override
        public void onEvent(int eventType, Bundle params) {
            // This method is reserved for future use.
        }

        /** {@inheritDoc} */
        @Override
        public void onPartialResults(Bundle results) {
            ArrayList<String> tokens = results.getStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION);
            float[] confidence = results.getFloatArray(
                    SpeechRecognizer.CONFIDENCE_SCORES);
            String returnConfidence = "";
            // Only the first score is reported, paired with the first token; it stays empty when
            // the recognizer sends no scores.
            if (confidence != null && confidence.length > 0) {
                returnConfidence = String.valueOf(confidence[0]);
            }

            // strip any surrounding brackets
            returnConfidence = returnConfidence.toString().replaceAll("^\\[|\\]$", "");

            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Got partial results: " + tokens);
                Logger.d(TAG, "--- with confidence: " + returnConfidence);
            }

            // Partial results go through the same success callback and analytics logging as final
            // results, so the listener receives them the same way.
            mSpeechHelperListener.onRecognitionSuccess(tokens);
            logTokens(tokens, returnConfidence);
        }

        /** {@inheritDoc} */
        @Override
        public void onReadyForSpeech(Bundle params) {
            mSpeechHelperListener.onRecognitionStarted();
        }

        /** {@inheritDoc} */
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> tokens = results.getStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION);
            float[] confidence = results.getFloatArray(
                    SpeechRecognizer.CONFIDENCE_SCORES);
            String returnConfidence = "";
            if (confidence != null && confidence.length > 0) {
                returnConfidence = String.valueOf(confidence[0]);
            }

            // strip any surrounding brackets
            returnConfidence = returnConfidence.toString().replaceAll("^\\[|\\]$", "");

            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Got full results: " + tokens);
                Logger.d(TAG, "--- with confidence: " + returnConfidence);
            }

            mSpeechHelperListener.onRecognitionSuccess(tokens);
            logTokens(tokens, returnConfidence);
        }

        /** {@inheritDoc} */
        @Override
        public void onRmsChanged(float rms) {
            // relay the boosted up / adjusted rms
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "onRmsChanged: " + rms);
            }
            // For example, an rms of 2.5 is relayed as 15.0.
            mSpeechHelperListener.onRmsChanged(ENERGY_MULTIPLIER * rms);
        }
    }
}
