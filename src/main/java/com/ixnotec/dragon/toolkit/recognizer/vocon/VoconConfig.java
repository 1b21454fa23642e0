package com.ixnotec.dragon.toolkit.recognizer.vocon;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.recognizer.NMTLanguage;
import com.ixnotec.dragon.toolkit.util.internal.ArgChecker;

/**
 * <p>
 * Vocon configuration class. Used to pass configuration information for the Vocon engine to a
 * Recognizer.
 * </p>
 */
public class VoconConfig {

    /**
     * The language constructors leave the file names null; the file constructor leaves
     * languageName null and frequency 0.
     */
    private String acModFileName;
    private String languageName;
    private int frequency;
    private String dataFileName;

    /**
     * The language name comes from the Vocon language of the given Language.
     */
    public VoconConfig(Language language, int frequency) {
        ArgChecker.checkArg("language", language);
        this.languageName = language.getVoconLanguage().name;
        this.frequency = frequency;
        this.acModFileName = null;
        this.dataFileName = null;
    }

    public VoconConfig(NMTLanguage language, int frequency) {
        ArgChecker.checkArg("language", language);
        this.languageName = language.name;
        this.frequency = frequency;
        this.acModFileName = null;
        this.dataFileName = null;
    }

    /**
     * @param acModFileName Acoustic model file name.
     * @param dataFileName Optional data file name associated to the acoustic model.
     */
    public VoconConfig(String acModFileName, String dataFileName) {
        ArgChecker.checkArg("acModFileName", acModFileName);
        this.acModFileName = acModFileName;
        this.dataFileName = dataFileName;
    }

    final String getAcModFileName() {
        return acModFileName;
    }

    final String getDataFileName() {
        return dataFileName;
    }

    final String getLanguageName() {
        return languageName;
    }

    final int getFrequency() {
        return frequency;
    }
}
