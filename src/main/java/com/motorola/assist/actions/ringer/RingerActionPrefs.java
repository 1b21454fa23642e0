/*
 * Stores the ringer action's settings in the app's shared preferences. Most values are scoped per
 * mode by appending the mode key to a fixed key name, so each mode keeps its own timestamp, saved
 * ringer state and option flags. The last mode key and the last action key are single global
 * entries that every mode shares. Each setter writes through apply(), and each getter falls back
 * to a default when nothing has been stored.
 */
package com.motorola.assist.actions.ringer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.motorola.assist.ui.preference.Prefs;

public class RingerActionPrefs {

    private static final String KEY_TIME_STAMP =
            "com.motorola.assist.actions.ringer.KEY_TIME_STAMP";
    private static final String KEY_SAVED_RINGER_STATE =
            "com.motorola.assist.actions.ringer.KEY_SAVED_RINGER_STATE";
    private static final String KEY_RING_FOR_FAVORITES_OPTION =
            "com.motorola.assist.actions.ringer.KEY_RING_FOR_FAVORITES_OPTION";
    private static final String KEY_RING_FOR_MULTIPLE_CALLS_OPTION =
            "com.motorola.assist.actions.ringer.KEY_RING_FOR_MULTIPLE_CALLS_OPTION";
    private static final String KEY_VIBRATE_OPTION =
            "com.motorola.assist.actions.ringer.KEY_VIBRATE_OPTION";
    private static final String KEY_LAST_MODE_KEY =
            "com.motorola.assist.actions.ringer.KEY_LAST_MODE_KEY";
    private static final String KEY_LAST_ACTION_KEY =
            "com.motorola.assist.actions.ringer.KEY_LAST_ACTION_KEY";

    /**
     * Returned by getSavedRingerState when no state has been saved for the mode, so callers can
     * tell a real saved ringer state apart from none.
     */
    static final int UNKNOWN_RINGER_STATE = -1;
    /**
     * Broadcast action matched by RingerActionPrefsChangedReceiver, which forwards it to
     * RingerActionService.
     */
    static final String ACTION_RINGER_ACTION_PREFS_CHANGED =
            "com.motorola.assist.actions.ringer.ACTION_RINGER_ACTION_PREFS_CHANGED";

    private RingerActionPrefs() {
        // prevent instantiation
    }

    /**
     * Joins the base key and the mode key with an underscore. For example, KEY_TIME_STAMP with
     * mode key "meeting" gives "com.motorola.assist.actions.ringer.KEY_TIME_STAMP_meeting".
     * String.format turns a null mode key into the text "null", so a null key reads and writes one
     * shared entry instead of throwing.
     */
    private static String getPrefsKey(String key, String modeKey) {
        return String.format("%s_%s", key, modeKey);
    }

    static final long getTimeStamp(Context context, String modeKey) {
        SharedPreferences prefs = Prefs.getPreferences(context);
        // Returns 0 when no timestamp has been stored for this mode.
        return prefs.getLong(getPrefsKey(KEY_TIME_STAMP, modeKey), 0);
    }

    static void setTimeStamp(Context context, String modeKey, long timeStamp) {
        Editor editor = Prefs.getPreferences(context).edit();
        editor.putLong(getPrefsKey(KEY_TIME_STAMP, modeKey), timeStamp);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A following getter already sees the new value, but the write is not yet on disk when
        // this method returns.
        editor.apply();
    }

    static final int getSavedRingerState(Context context, String modeKey) {
        SharedPreferences prefs = Prefs.getPreferences(context);
        // Falls back to UNKNOWN_RINGER_STATE (-1) when this mode has never saved a state.
        return prefs.getInt(getPrefsKey(KEY_SAVED_RINGER_STATE, modeKey), UNKNOWN_RINGER_STATE);
    }

    static final void setSavedRingerState(Context context, String modeKey, int ringerState) {
        Editor editor = Prefs.getPreferences(context).edit();
        editor.putInt(getPrefsKey(KEY_SAVED_RINGER_STATE, modeKey), ringerState);
        editor.apply();
    }

    static final boolean getRingForFavoritesOption(Context context, String modeKey) {
        SharedPreferences prefs = Prefs.getPreferences(context);
        // All three option flags default to false for a mode that has never been configured.
        return prefs.getBoolean(getPrefsKey(KEY_RING_FOR_FAVORITES_OPTION, modeKey), false);
    }

    static final void setRingForFavoritesOption(Context context, String modeKey, boolean enable) {
        Editor editor = Prefs.getPreferences(context).edit();
        editor.putBoolean(getPrefsKey(KEY_RING_FOR_FAVORITES_OPTION, modeKey), enable);
        editor.apply();
    }

    static final boolean getRingForMultipleCallsOption(Context context, String modeKey) {
        SharedPreferences prefs = Prefs.getPreferences(context);
        return prefs.getBoolean(getPrefsKey(KEY_RING_FOR_MULTIPLE_CALLS_OPTION, modeKey), false);
    }

    static final void setRingForMultipleCallsOption(Context context, String modeKey, boolean enable) {
        Editor editor = Prefs.getPreferences(context).edit();
        editor.putBoolean(getPrefsKey(KEY_RING_FOR_MULTIPLE_CALLS_OPTION, modeKey), enable);
        editor.apply();
    }

    static final boolean getVibrateOption(Context context, String modeKey) {
        SharedPreferences prefs = Prefs.getPreferences(context);
        return prefs.getBoolean(getPrefsKey(KEY_VIBRATE_OPTION, modeKey), false);
    }

    static void setVibrateOption(Context context, String modeKey, boolean shouldVibrate){
        Editor editor = Prefs.getPreferences(context).edit();
        editor.putBoolean(getPrefsKey(KEY_VIBRATE_OPTION, modeKey), shouldVibrate);
        editor.apply();
    }

    /**
     * Unlike the per-mode values, this and the last action key use one fixed key, so each call
     * overwrites the value left by any other mode.
     */
    static void setLastModeKey(Context context, String modeKey) {
        Editor editor = Prefs.getPreferences(context).edit();
        editor.putString(KEY_LAST_MODE_KEY, modeKey);
        editor.apply();
    }

    static String getLastModeKey(Context context) {
        // Returns an empty string when the key has never been set.
        return Prefs.getPreferences(context).getString(KEY_LAST_MODE_KEY, "");
    }

    static void setLastActionKey(Context context, String actionKey) {
        Editor editor = Prefs.getPreferences(context).edit();
        editor.putString(KEY_LAST_ACTION_KEY, actionKey);
        editor.apply();
    }

    static String getLastActionKey(Context context) {
        return Prefs.getPreferences(context).getString(KEY_LAST_ACTION_KEY, "");
    }
}
