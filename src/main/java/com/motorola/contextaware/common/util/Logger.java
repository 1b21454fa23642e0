/*
 * Each part is appended with no separators, so callers put their own spaces in the parts and a
 * null part prints "null". In the overloads without a Throwable, a trailing Throwable is both
 * printed in the message and passed to Log for its stack.
 */
package com.motorola.contextaware.common.util;

import android.util.Log;

/**
 * Log facade used across the app: the parts after the tag are joined with
 * String.valueOf, and a Throwable given first or last is logged with its stack.
 */
public final class Logger {
    /**
     * As a compile-time constant true, every caller's DEVELOPMENT block always runs.
     */
    public static final boolean DEVELOPMENT = true;

    private Logger() {
    }

    public static void d(String tag, Object... parts) {
        // A null tag reaches Log as the string "null", not as null.
        Log.d(String.valueOf(tag), message(parts), trailing(parts));
    }

    public static void d(String tag, Throwable t, Object... parts) {
        Log.d(String.valueOf(tag), message(parts), t);
    }

    public static void i(String tag, Object... parts) {
        Log.i(String.valueOf(tag), message(parts), trailing(parts));
    }

    public static void w(String tag, Object... parts) {
        Log.w(String.valueOf(tag), message(parts), trailing(parts));
    }

    /**
     * Calls such as w(TAG, "text", ex) resolve to the varargs overload, because their second
     * argument is not a Throwable.
     */
    public static void w(String tag, Throwable t, Object... parts) {
        Log.w(String.valueOf(tag), message(parts), t);
    }

    public static void e(String tag, Object... parts) {
        Log.e(String.valueOf(tag), message(parts), trailing(parts));
    }

    public static void e(String tag, Throwable t, Object... parts) {
        Log.e(String.valueOf(tag), message(parts), t);
    }

    /**
     * Null or empty parts give null, which Log treats as no throwable; ("failed: ", ex) gives ex.
     */
    private static Throwable trailing(Object[] parts) {
        if (parts != null && parts.length > 0 && parts[parts.length - 1] instanceof Throwable) {
            return (Throwable) parts[parts.length - 1];
        }
        return null;
    }

    private static String message(Object[] parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (Object part : parts) {
                sb.append(String.valueOf(part));
            }
        }
        return sb.toString();
    }
}
