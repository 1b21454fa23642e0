package com.ixnotec.dragon.toolkit.recognizer.vocon;

import com.ixnotec.dragon.toolkit.recognizer.NativeModelInfo;
import com.ixnotec.dragon.toolkit.recognizer.RecogResult;

import java.util.List;

/**
 * <p>
 * Native Vocon engine interface.
 * </p>
 */
interface NativeVocon {

    /**
     * Adds a context to the native recognizer.
     */
    boolean addContext(String customVocabularyContent);

    /**
     * Deletes the context of the native recognizer.
     */
    boolean deleteContext();

    /**
     * Creates the native Vocon object.
     */
    boolean create(String parameters);

    /**
     * Destroys the native recognizer.
     */
    void destroy();

    /**
     * Returns the first file matching the given name and frequency, or null if none.
     *
     * @param amodName name to match
     * @param frequency frequency to match
     */
    String findFile(String amodName, int frequency);

    /**
     * Returns the first file matching the given name, or null if none.
     *
     * @param amodName name to match
     */
    String findFile(String amodName);

    /**
     * Get the most current recognition result, based on the returned choice count.
     */
    RecogResult getResult();

    /**
     * Adds the models found among the acoustic model files to the given list.
     */
    boolean listModels(List<NativeModelInfo> modelList);

    /**
     * Starts recognition.
     *
     * @param audioSink the input audio sink
     * @param timeout timeout
     */
    boolean startRecognizing(Object audioSink, int timeout);

    /**
     * Tells the Vocon engine to stop recognition.
     */
    void stopRecognizing(boolean omitDone);

}
