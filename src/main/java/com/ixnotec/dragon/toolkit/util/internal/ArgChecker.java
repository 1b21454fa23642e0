package com.ixnotec.dragon.toolkit.util.internal;

/**
 * Argument checks used by the recognizer classes.
 */
public final class ArgChecker {

    private ArgChecker() {
    }

    public static void checkArg(String name, Object value) {
        Preconditions.checkNotNull(name, value);
    }

    /**
     * Checks that none of the strings is null or empty.
     */
    public static void checkStringArgs(String name, String[] values) {
        Preconditions.checkNotNull(name, values);
        for (String value : values) {
            Preconditions.checkArgument(name, "a non-empty string", value != null && value.length() > 0);
        }
    }
}
