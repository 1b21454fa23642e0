package com.ixnotec.dragon.toolkit.util.internal;

/**
 * Argument and state checks. An argument that fails throws {@link IllegalArgumentException}, a
 * state that fails throws {@link IllegalStateException}.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Checks that an argument meets a requirement.
     *
     * @param name The argument's name.
     * @param requirement What the argument must be, e.g. "greater than 0".
     * @param ok Whether it is.
     */
    public static void checkArgument(String name, String requirement, boolean ok) {
        if (!ok) {
            throw new IllegalArgumentException(name + " must be " + requirement);
        }
    }

    /**
     * Checks that an argument is not null.
     */
    public static void checkNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /**
     * Checks that an object is in a state that allows the call.
     *
     * @param source The object whose state is checked.
     * @param ok Whether the state allows the call.
     * @param message What is wrong otherwise.
     */
    public static void checkState(Object source, boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(
                    (source == null ? "" : source.getClass().getName() + ": ") + message);
        }
    }
}
