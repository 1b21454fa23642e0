package com.ixnotec.dragon.toolkit.util.internal;

/**
 * Argument checks used by the recognizer classes.
 */
public final class ArgChecker {

    private ArgChecker() {
    }

    public static void checkArg(String name, Object value) {
        d.a(name, value);
    }

    /**
     * Checks that none of the strings is null or empty.
     */
    public static void checkStringArgs(String name, String[] values) {
        d.a(name, values);
        for (String value : values) {
            d.a(name, "a non-empty string", value != null && value.length() > 0);
        }
    }
}
