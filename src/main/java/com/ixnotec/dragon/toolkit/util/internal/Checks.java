package com.ixnotec.dragon.toolkit.util.internal;

/**
 * Argument and state checks used by the file classes.
 */
public final class Checks {

    private Checks() {
    }

    public static void checkNotNull(String name, Object value) {
        Preconditions.checkNotNull(name, value);
    }

    /**
     * Checks that at least one of the values is not null.
     *
     * @param names The names of the arguments, for the message.
     * @param values The values.
     */
    public static void checkAnyNotNull(String names, Object[] values) {
        boolean any = false;
        for (Object value : values) {
            if (value != null) {
                any = true;
                break;
            }
        }
        Preconditions.checkArgument(names, "not all null", any);
    }

    public static void checkArgument(String name, String requirement, boolean ok) {
        Preconditions.checkArgument(name, requirement, ok);
    }

    public static void checkState(Object source, boolean ok, String message) {
        Preconditions.checkState(source, ok, message);
    }
}
