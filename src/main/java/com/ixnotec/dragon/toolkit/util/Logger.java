package com.ixnotec.dragon.toolkit.util;

import android.util.Log;

/**
 * The toolkit's logging facade over {@link android.util.Log}. The tag is the simple name of the
 * source: the class itself when a {@link Class} is passed, otherwise the class of the object.
 */
public final class Logger {

    private Logger() {
    }

    public static void error(Object source, String message) {
        Log.e(tagOf(source), message);
    }

    public static void error(Object source, String message, Throwable throwable) {
        Log.e(tagOf(source), message, throwable);
    }

    public static void warn(Object source, String message) {
        Log.w(tagOf(source), message);
    }

    public static void info(Object source, String message) {
        Log.i(tagOf(source), message);
    }

    private static String tagOf(Object source) {
        if (source == null) {
            return "Toolkit";
        }
        final Class<?> cls = (source instanceof Class) ? (Class<?>) source : source.getClass();
        // Anonymous classes have an empty simple name; their binary name without the package is
        // used instead, e.g. "RecorderSource$3".
        String name = cls.getSimpleName();
        if (name.length() == 0) {
            name = cls.getName().substring(cls.getName().lastIndexOf('.') + 1);
        }
        return name;
    }
}
