package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.util.internal.ArgChecker;

/**
 * What a recognizer is initialized with: the language it listens for and the sample rate of the
 * audio it will be given.
 */
public final class ElvisConfig {
    private final ElvisLanguage language;
    private final int sampleRate;

    /**
     * @param language The language.
     * @param sampleRateHz The sample rate of the audio, e.g. 16000 or 8000.
     */
    public ElvisConfig(ElvisLanguage language, int sampleRateHz) {
        ArgChecker.checkArg("language", language);
        this.language = language;
        this.sampleRate = sampleRateHz;
    }

    public ElvisLanguage getLanguage() {
        return language;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
