/*
 * Both checks delegate to Preconditions, so a null value or a false ok throws
 * IllegalArgumentException naming the argument.
 */
package com.ixnotec.dragon.toolkit.util.internal;

/**
 * Argument checks used by the grammar classes.
 */
public final class Checker {

    private Checker() {
    }

    public static void checkArgForNull(String name, Object value) {
        Preconditions.checkNotNull(name, value);
    }

    public static void checkArg(String name, String requirement, boolean ok) {
        Preconditions.checkArgument(name, requirement, ok);
    }
}
