/*
 * Static accessors over one private SharedPreferences file holding two flags. One says whether
 * battery saver is on and defaults to false; the other says whether the battery saver suggestion
 * may still be shown and defaults to true. Writes use commit, so each value is stored
 * synchronously before its setter returns.
 */
package com.motorola.batterysaverlib;

import android.content.Context;
import android.content.SharedPreferences;

public class BatterySaverPrefs {
    private static final String BATTERY_SAVER_PREFS_NAME = "com.motorola.batterysaver_preferences";
    private static final String BATTERY_SAVER_STATE_KEY = "battery_saver_state";
    private static final String BATTERY_SAVER_DISPLAY_SUGGESTION_KEY = "battery_saver_display_suggestion";

    /**
     * The private constructor prevents instances; every member is static.
     */
    private BatterySaverPrefs() {
    }

    private static final SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(BATTERY_SAVER_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static final void setBatterySaverState(Context context, boolean state) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(BATTERY_SAVER_STATE_KEY, state);
        editor.commit();
    }

    public static final boolean getBatterySaverState(Context context) {
        return getPreferences(context).getBoolean(BATTERY_SAVER_STATE_KEY, false);
    }

    public static final void setBatterySaverDisplaySuggestion(Context context, boolean state) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(BATTERY_SAVER_DISPLAY_SUGGESTION_KEY, state);
        editor.commit();
    }

    public static final boolean getBatterySaverDisplaySuggestion(Context context) {
        // The suggestion is allowed by default until setBatterySaverDisplaySuggestion stores
        // false.
        return getPreferences(context).getBoolean(BATTERY_SAVER_DISPLAY_SUGGESTION_KEY, true);
    }
}
