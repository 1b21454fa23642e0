/*
 * Removes stored settings from the default SharedPreferences. The keys are resolved from string
 * resources, and apply() commits the removals in memory at once and writes them to disk in the
 * background.
 */
package com.motorola.hanashi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.hanashi.R;

/**
 * Provides utility functions for upgrading SharedPreferences that Hanashi uses.
 */
public class HanashiDataUpgradeUtils {
    private static final String TAG = "HanashiDataUpgradeUtils";

    /**
     * @param context the package context
     */
    public static final void clearTalkToMePreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        // Removing a key that was never stored has no effect, so this is safe to run more than
        // once.
        editor.remove(
                context.getResources().getString(R.string.prefkey_read_text));
        editor.remove(
                context.getResources().getString(R.string.prefkey_announce_callers));
        editor.remove(
                context.getResources().getString(R.string.prefkey_use_sco));
        editor.remove(
                context.getResources().getString(R.string.prefkey_reply_option));
        editor.remove(
                context.getResources().getString(R.string.prefkey_autoreply_contents));
        editor.apply();
    }

    /**
     * @param context the package context
     */
    public static final void clearScoPref(Context context) {
        // This clears only the SCO key, which clearTalkToMePreferences also removes along with the
        // rest.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(
                context.getResources().getString(R.string.prefkey_use_sco));
        editor.apply();
    }
}
