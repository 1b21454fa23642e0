package com.ixnotec.dragon.toolkit.recognizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;

import java.util.List;

/**
 * <p>
 * This class defines the recognition engine interface. A recognition engine performs speech recognition on an incoming
 * audio stream.
 * </p>
 */
public interface IRecognizer {

    /**
     * Listener interface notified when the recognizer initialization has completed.
     */
    interface InitializeListener {
        /**
         * When the recognizer has initialized, this method is called to indicate the result of the initialization.
         * 
         * @param recognizer recognizer in question
         * @param success true if the recognizer has been initialized successfully
         */
        void onLoaded(IRecognizer recognizer, boolean success);
    }

    /**
     * Listener interface used to receive recognition results.
     */
    public interface ResultListener {

        /**
         * This method is called to indicate that an error occurred during recognition.
         * 
         * @param error error details
         */
        void onError(RecogError error);

        /**
         * Called when results are available.
         *
         * @param recogResult recognition results
         */
        void onResult(RecogResult recogResult);
    }

    /**
     * <p>
     * Listener interface used for recognizer releasing
     * </p>
     */
    interface ReleaseListener {
        /**
         * Invoked when recognizer has been released.
         *
         * @param recognizer the released recognizer
         */
        void onReleased(IRecognizer recognizer);
    }

    /**
     * <p>
     * Cancels local recognition, if it was started.
     * </p>
     */
    void cancelLocalRecognition();

    /**
     * <p>
     * List available models for the given mode
     * </p>
     *
     * @param mode recognition mode
     * @return Returns a list of available models.
     */
    List<LangModelInfo> getAvailableModels(int mode);

    /**
     * <p>
     * List available models for the given language
     * </p>
     *
     * @param nmtLanguage the language
     * @return Returns a list of available models.
     */
    List<LangModelInfo> getAvailableModels(NMTLanguage nmtLanguage);

    /**
     * <p>
     * List all available models
     * </p>
     *
     * @return Returns a list of all available models.
     */
    List<LangModelInfo> getAvailableModels();

    /**
     * Release the recognizer.
     */
    public void release();

    /**
     * Release the recognizer. You shouldn't make any calls to this object after it has been released.
     */
    public void release(ReleaseListener listener);

    /**
     * <p>
     * Start local audio recognition.
     * </p>
     *
     * @param inputAudioSource audio input buffer
     * @param listener speech detection listener
     * @param resultListener recognition result listener
     */
    void startLocalRecognition(AudioSource<AudioChunk> inputAudioSource, SpeechDetectionListener listener,
                               ResultListener resultListener);

    /**
     * <p>
     * Stop local audio recognition.
     * </p>
     */
    void stopLocalRecognition();

}
