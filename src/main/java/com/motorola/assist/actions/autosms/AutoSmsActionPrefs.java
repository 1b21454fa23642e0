/*
 * Stores the auto-reply SMS state in the shared preferences from Prefs.getPreferences, through
 * static helpers only. Most values are kept per mode by adding an underscore and the mode key to a
 * fixed key name. The last mode key and last action key are global. The stored values are the
 * custom reply text (with a default built from resources), the set of numbers already answered,
 * the last call state and the last incoming number. Every write uses apply(), which updates the
 * in-memory preferences at once and saves to disk in the background, so a read right after a write
 * sees the new value.
 */
package com.motorola.assist.actions.autosms;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.assist.device.DeviceConfigFactory;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

import java.util.HashSet;
import java.util.Set;

public class AutoSmsActionPrefs {
    private static final String TAG = "AutoSmsActionPrefs";

    private static final String KEY_CUSTOM_MESSAGE = "com.motorola.assist.actions.autosms.KEY_CUSTOM_MESSAGE";
    private static final String KEY_MISSED_CALL_LOG = "com.motorola.assist.actions.autosms.KEY_MISSED_CALL_LOG";
    private static final String KEY_MESSAGE_LOG = "com.motorola.assist.actions.autosms.KEY_MESSAGE_LOG";
    private static final String KEY_LAST_MODE_KEY = "com.motorola.assist.actions.autosms.KEY_LAST_MODE_KEY";
    private static final String KEY_LAST_ACTION_KEY = "com.motorola.assist.actions.autosms.KEY_LAST_ACTION_KEY";
    private static final String LAST_CALL_STATE_KEY = "com.motorola.assist.actions.autosms.KEY_LAST_CALL_STATE";
    private static final String LAST_INCOMING_CALL_NUMBER_KEY = "com.motorola.assist.actions.autosms.KEY_LAST_INCOMING_CALL_NUMBER";


    /**
     * Private so the class is used only through its static methods.
     */
    private AutoSmsActionPrefs() {
    }

    /**
     * Builds the per-mode key: for the mode "meeting", KEY_CUSTOM_MESSAGE becomes
     * "com.motorola.assist.actions.autosms.KEY_CUSTOM_MESSAGE_meeting". A null mode key is
     * formatted as the text "null", so it still gets its own key.
     */
    private static String getPrefsKey(String prefKey, String modeKey) {
        return String.format("%s_%s", prefKey, modeKey);
    }

    /**
     * Returns the stored text for the mode. When it is missing or empty, it builds a default from
     * the meeting message plus a device-specific "sent by" string. The default is not written
     * back, so it is rebuilt on every call until a text is saved.
     */
    static String getCustomMessage(Context context, String modeKey) {
        SharedPreferences prefs = Prefs.getPreferences(context);

        String customMessage = prefs.getString(getPrefsKey(KEY_CUSTOM_MESSAGE, modeKey), "");
        if (TextUtils.isEmpty(customMessage)) {
            final Resources res = context.getResources();
            final StringBuffer message = new StringBuffer();
            message.append(res.getString(R.string.autosms_message_meeting));
            // The device config chooses which string resource is appended, so the default differs
            // per device.
            int sentByResId = DeviceConfigFactory.getInstance().getMeetingModeAutoSmsSentByResId();
            message.append(res.getString(sentByResId));
            customMessage = message.toString();
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "custom message in pref was null so created default");
            }
        }

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "custom message " + customMessage);
        }
        return customMessage;
    }

    /**
     * A null message removes the key, because SharedPreferences treats putString with null as
     * remove; the next read then falls back to the default.
     */
    static void setCustomMessage(Context context, String modeKey, String message) {
        final SharedPreferences.Editor editor = Prefs.getPreferences(context).edit();
        editor.putString(getPrefsKey(KEY_CUSTOM_MESSAGE, modeKey), message);
        editor.apply();
    }

    /**
     * Clears by storing null, which removes the key, so getCustomMessage returns the built default
     * again.
     */
    static void clearCustomMessages(Context context, String modeKey) {
        setCustomMessage(context, modeKey, null);
    }

    /**
     * Checks and records in one step. A number not yet in the mode's log is added and false is
     * returned. Calling it again with the same number returns true until clearMessageLog runs, so
     * each number is reported as new at most once per log.
     */
    static boolean isAlreadyInMessageLog(Context context, String modeKey, String number) {
        SharedPreferences prefs = Prefs.getPreferences(context);
        Set<String> messageLogAsStringSet = prefs.getStringSet(getPrefsKey(KEY_MESSAGE_LOG, modeKey), null);
        boolean isAlreadyInMessageLogFlag;
        if (messageLogAsStringSet == null || !messageLogAsStringSet.contains(number)) {
            isAlreadyInMessageLogFlag = false;
            addNumberToMessageLog(context, modeKey, number);
        } else {
            isAlreadyInMessageLogFlag = true;
        }
        return isAlreadyInMessageLogFlag;
    }

    /**
     * Reads the set again, adds the number to a new set and writes the whole set back under the
     * mode's log key.
     */
    private static void addNumberToMessageLog(Context context, String modeKey, String number) {

        SharedPreferences prefs = Prefs.getPreferences(context);
        Set<String> messageLogAsStringSet = prefs.getStringSet(getPrefsKey(KEY_MESSAGE_LOG, modeKey), null);
        if (messageLogAsStringSet == null) {
            messageLogAsStringSet = new HashSet<>();
        } else {
            // The set returned by the preferences must not be changed in place, so work on a copy.
            messageLogAsStringSet = new HashSet<>(messageLogAsStringSet);
        }

        messageLogAsStringSet.add(number);
        final SharedPreferences.Editor editor = Prefs.getPreferences(context).edit();
        editor.putStringSet(getPrefsKey(KEY_MESSAGE_LOG, modeKey), messageLogAsStringSet);
        editor.apply();
    }

    /**
     * Removes the whole set for the mode, so every number counts as new again in
     * isAlreadyInMessageLog.
     */
    static void clearMessageLog(Context context, String modeKey) {
        final SharedPreferences.Editor editor = Prefs.getPreferences(context).edit();
        editor.remove(getPrefsKey(KEY_MESSAGE_LOG, modeKey));
        editor.apply();
    }

    /**
     * Global key, not per mode; getLastModeKey returns "" until this is called.
     */
    static void setLastModeKey(Context context, String modeKey) {
        final SharedPreferences.Editor editor = Prefs.getPreferences(context).edit();
        editor.putString(KEY_LAST_MODE_KEY, modeKey);
        editor.apply();
    }

    static String getLastModeKey(Context context) {
        return Prefs.getPreferences(context).getString(KEY_LAST_MODE_KEY, "");
    }

    /**
     * Also a global key, read by getLastActionKey with "" as the default.
     */
    static void setLastActionKey(Context context, String modeKey) {
        final SharedPreferences.Editor editor = Prefs.getPreferences(context).edit();
        editor.putString(KEY_LAST_ACTION_KEY, modeKey);
        editor.apply();
    }

    static String getLastActionKey(Context context) {
        return Prefs.getPreferences(context).getString(KEY_LAST_ACTION_KEY, "");
    }

    /**
     * Falls back to TelephonyManager.EXTRA_STATE_IDLE when the mode has no stored state, including
     * after clearLastCallState.
     */
    static final String getLastCallState(Context context, String modeName) {
        final SharedPreferences prefs = Prefs.getPreferences(context);
        return prefs.getString(getPrefsKey(LAST_CALL_STATE_KEY, modeName), TelephonyManager.EXTRA_STATE_IDLE);
    }

    static final void setLastCallState(Context context, String modeName, String lastCallState) {
        final SharedPreferences prefs = Prefs.getPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getPrefsKey(LAST_CALL_STATE_KEY, modeName), lastCallState);
        editor.apply();
    }

    static final void clearLastCallState(Context context, String modeKey) {
        final SharedPreferences prefs = Prefs.getPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(getPrefsKey(LAST_CALL_STATE_KEY, modeKey));
        editor.apply();
    }

    /**
     * Returns "" when no number is stored for the mode, including after clearLastIncomingNumber.
     */
    static final String getLastIncomingNumber(Context context, String modeName) {
        final SharedPreferences prefs = Prefs.getPreferences(context);
        return prefs.getString(getPrefsKey(LAST_INCOMING_CALL_NUMBER_KEY, modeName), "");
    }

    static final void setLastIncomingNumber(Context context, String modeName, String incomingNumber) {
        final SharedPreferences prefs = Prefs.getPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getPrefsKey(LAST_INCOMING_CALL_NUMBER_KEY, modeName), incomingNumber);
        editor.apply();
    }

    static final void clearLastIncomingNumber(Context context, String modeKey) {
        final SharedPreferences prefs = Prefs.getPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(getPrefsKey(LAST_INCOMING_CALL_NUMBER_KEY, modeKey));
        editor.apply();
    }
}
