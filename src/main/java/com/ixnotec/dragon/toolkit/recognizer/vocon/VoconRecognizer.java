/*
 * Public entry point for Vocon recognition. Static factories build DefaultVoconRecognizer
 * instances, and subclasses add VoconConfig initialization and custom vocabulary contexts on top
 * of IRecognizer.
 */
package com.ixnotec.dragon.toolkit.recognizer.vocon;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.recognizer.IRecognizer;

/**
 * <p>
 * Vocon recognizer implementation of the {@link IRecognizer} interface.
 * </p>
 */
public abstract class VoconRecognizer implements IRecognizer {

    public static final class Frequencies {
        /**
         * Sample rate in hertz: 16 × 1000 = 16000.
         */
        public static final int FREQ_16KHZ = 16 * 1000;
    }

    public static final class Languages extends LanguageConstants {
    }

    /**
     * Without a custom handler, the recognizer uses the worker thread shared by all such
     * instances.
     */
    public static VoconRecognizer createVoconRecognizer(FileManager fileManager) {
        VoconRecognizer engine = new DefaultVoconRecognizer(fileManager);
        return engine;
    }

    /**
     * A non-null handler makes release leave the shared worker's user count untouched.
     */
    public static VoconRecognizer createVoconRecognizer(FileManager fileManager, Handler customWorkerHandler) {
        VoconRecognizer engine = new DefaultVoconRecognizer(fileManager, customWorkerHandler);
        return engine;
    }

    /**
     * <p>
     * Internal method, for use by subclasses.
     * </p>
     * @return Handler The handler for the worker thread
     */
    protected abstract Handler getWorkerThreadHandler();

    public abstract boolean addVoconContext(String customVocabularyContent);

    public abstract void initialize(VoconConfig config, InitializeListener onInitializedListener);

    public abstract void initialize(VoconConfig config);

    public abstract boolean removeVoconContext();

}
