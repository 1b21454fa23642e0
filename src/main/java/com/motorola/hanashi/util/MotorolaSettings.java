/*
 * Reads, writes and probes integer settings through a settings provider class that is looked up by
 * reflection. When that class is absent, each call falls back quietly instead of failing. The
 * constructor resolves the getter and setter methods once. Each public method then checks its
 * Method field for null and catches any failure from invoke, returning the default, false or
 * SETTING_UNAVAILABLE. A single shared instance comes from getInstance.
 */
package com.motorola.hanashi.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.motorola.contextaware.common.util.Logger;

import java.lang.reflect.Method;

public class MotorolaSettings {

    private static final String TAG = "MotorolaSettings";

    private static final Uri CONTENT_URI = Uri
            .parse("content://com.motorola.android.providers.settings/settings");
    private static final String AUTHORITY = "com.motorola.android.providers.settings";
    private static final String MOTO_SETTINGS_PROVIDER_CLASS_NAME = "com.motorola.android.provider.MotorolaSettings";

    /**
     * These are the result codes of isIntSettingAvailable; SETTING_UNKNOWN is never returned by
     * this class.
     */
    static final int SETTING_AVAILABLE = 1;
    static final int SETTING_UNAVAILABLE = 0;
    static final int SETTING_UNKNOWN = -1;

    private Method mPutInt;
    private Method mGetInt;
    private Method mGetIntNoDefault;
    private final Context mContext;

    private static MotorolaSettings sInstance;

    private MotorolaSettings(Context context) {
        mContext = context;
        // If one lookup fails, that field and the ones after it stay null, while fields resolved
        // earlier keep their methods.
        try {
            Class<?> cls = Class.forName(MOTO_SETTINGS_PROVIDER_CLASS_NAME);
            mGetInt = cls.getMethod("getInt", ContentResolver.class, String.class, int.class);
            mPutInt = cls.getMethod("putInt", ContentResolver.class, String.class, int.class);
            // getMethod with 2 parameters, getInt(ContentResolver, String)
            mGetIntNoDefault = cls.getMethod("getInt", ContentResolver.class, String.class);
        } catch (Throwable t) {
            Logger.e(TAG, "Settings class error: ", t);
        }
    }

    /**
     * The context from the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static final synchronized MotorolaSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MotorolaSettings(context);
        }
        return sInstance;
    }

    /**
     * Checks if an integer setting by the name exists.
     *
     * @param name name of the variable in the settings provider.
     * @return AVAILABLE if it exists or is accessible. UNAVAILABLE if it cannot be found or
     *         cannot be checked. The setting name is used for logging.
     */
    public int isIntSettingAvailable(String name) {
        if (mGetIntNoDefault != null) {
            try {
                // The returned value is discarded; only whether the two-argument getter throws
                // decides the result.
                mGetIntNoDefault.invoke(null, mContext.getContentResolver(), name);
            } catch (Throwable t) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Setting not available for: " + name);
                }
                return SETTING_UNAVAILABLE;
            }
            return SETTING_AVAILABLE;
        }
        // If we didn't find the setting getter method, return UNAVAILABLE
        return SETTING_UNAVAILABLE;
    }

    public int getInt(String name, int def) {
        int value = def;
        try {
            if (mGetInt != null) {
                // The reflective result is unboxed here; on any exception, value keeps def.
                value = (Integer) mGetInt.invoke(null, mContext.getContentResolver(), name, def);
            }
        } catch (Throwable t) {
            Logger.e(TAG, "getInt error: ", t);
        }
        return value;
    }

    public boolean putInt(String name, int value) {
        try {
            if (mPutInt != null) {
                // A null method or any exception from the call leads to false.
                return (Boolean) mPutInt.invoke(null, mContext.getContentResolver(), name, value);
            }
        } catch (Throwable t) {
            Logger.e(TAG, "putInt error: ", t);
        }
        return false;
    }

    public static final Uri getUriFor(String name) {
        // The name becomes the last path segment, e.g. ".../settings/tts_caller_id_readout".
        return Uri.withAppendedPath(CONTENT_URI, name);
    }
}
