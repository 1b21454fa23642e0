/*
 * Reads and writes integer system settings through a settings class found by name with reflection.
 * A lazily created singleton looks up static getInt and putInt methods once. If the lookup fails,
 * reads return the caller's default and writes do nothing. Two static helpers apply this to the
 * privacy_smart_actions setting.
 */
package com.motorola.assist.ui.preference;

import android.content.ContentResolver;
import android.content.Context;

import com.motorola.contextaware.common.util.Logger;

import java.lang.reflect.Method;

public class PrefMMI {

    private static final String TAG = "PrefMMI";
    private static final String PRIVACY_ASSIST = "privacy_smart_actions";

    private static final String SETTINGS_CLASS = "com.motorola.android.provider.MotorolaSettings";
    private static PrefMMI sInstance;

    private Method mGetValue;
    private Method mSetValue;

    /**
     * Any Throwable from the lookup is logged, and one or both method references may be left null.
     */
    private PrefMMI() {
        try {
            Class<?> setting = Class.forName(SETTINGS_CLASS);
            mGetValue = setting.getMethod("getInt", ContentResolver.class, String.class, int.class);
            mSetValue = setting.getMethod("putInt", ContentResolver.class, String.class, int.class);
        }
        catch (Throwable ex) {
            Logger.e(TAG, ex, "Motorola settings class error");
        }
    }

    /**
     * synchronized so that calls racing on first use still create a single instance.
     */
    public static final synchronized PrefMMI getInstance() {
        if (sInstance == null) {
            sInstance = new PrefMMI();
        }

        return sInstance;
    }

    /**
     * invoke takes a null target because getInt is static. dflt goes to the setting lookup and is
     * returned unchanged if the method is null or invoke throws. Example: when the class is
     * missing, getValue(ctx, pref, 1) returns 1.
     */
    public int getValue(Context context, String pref, int dflt) {
        try {
            if (mGetValue != null) {
                final ContentResolver resolver = context.getContentResolver();
                dflt = (Integer)mGetValue.invoke(null, resolver, pref, dflt);
            }
        }
        catch (Throwable ex) {
            Logger.e(TAG, ex, "getValue error");
        }
        return dflt;
    }

    public void setValue(Context context, String pref, int val) {
        try {
            if (mSetValue != null) {
                final ContentResolver resolver = context.getContentResolver();
                mSetValue.invoke(null, resolver, pref, val);
            }
        }
        catch (Throwable ex) {
            Logger.e(TAG, ex, "setValue error");
        }
    }

    public static boolean isAssistPrivacyOn(Context context) {
        // With default 1, privacy counts as on when nothing is stored; any other stored value,
        // such as 0, returns false.
        int privacyOn = PrefMMI.getInstance().getValue(context, PRIVACY_ASSIST, 1);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Get Assist privacy: ", privacyOn);
        }
        return (privacyOn == 1);
    }

    public static void setAssistPrivacy(Context context, int val) {
        PrefMMI.getInstance().setValue(context, PRIVACY_ASSIST, val);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Set Assist privacy: ", val);
        }
    }

}
