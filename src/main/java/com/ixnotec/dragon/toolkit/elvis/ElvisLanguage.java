package com.ixnotec.dragon.toolkit.elvis;

/**
 * A language the recognizer can listen for. The instances are in
 * {@link ElvisRecognizer.Languages}.
 */
public final class ElvisLanguage {
    private final String code;
    private final String name;

    ElvisLanguage(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * @return The language's code, language and country, e.g. "en_US".
     */
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name + " (" + code + ")";
    }
}
