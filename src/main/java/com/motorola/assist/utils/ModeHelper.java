/*
 * Builds and reads the intents that deactivate a mode, reads whether drive mode is supported,
 * broadcasts opt-in changes within the app, and resets user settings. A mode key travels as the
 * subtype of a "deactivateMode/<key>" MIME type: getDeactivateModeIntent writes it and
 * getDeactivateModeTypeFromMime reads it back.
 */
package com.motorola.assist.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.motorola.assist.device.DeviceConfigFactory;
import com.motorola.assist.engine.mode.activity.meeting.MeetingContextEventUtils;
import com.motorola.assist.location.LocationContextEventUtils;
import com.motorola.assist.ui.preference.PrefMMI;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;
import com.motorola.hanashi.util.HanashiDataUpgradeUtils;

public class ModeHelper {
    public static final String DEACTIVATE_MODE_MIME_TYPE_PREFIX = "deactivateMode/";
    static final String DEACTIVATE_MODE_MIME_TYPE_PRIMARY = "deactivateMode";
    private static final String TAG = "ModeHelper";

    private ModeHelper() {
    }

    /**
     * A null or empty key logs an error and returns null, so callers must check the result. For
     * example, key "drive" gives type "deactivateMode/drive". setPackage limits delivery to this
     * app.
     */
    public static final Intent getDeactivateModeIntent(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            Logger.e(TAG, "Cannot get deactivate mode intent for invalid key: ", key);
            return null;
        }
        Intent intent = new Intent("com.motorola.assist.intent.action.DEACTIVATE_MODE");
        intent.setType("deactivateMode/" + key);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    public static String getDeactivateModeTypeFromMime(String mimeType) {
        // Returns the text after the first slash. "deactivateMode/drive" gives "drive",
        // "deactivateMode/a/b" gives "a", and a type without the prefix gives "".
        return mimeType.contains(DEACTIVATE_MODE_MIME_TYPE_PREFIX) ? mimeType.split("/")[1] : "";
    }

    /**
     * A stored "drive_supported" value wins. The device config default is used only when that key
     * was never written.
     */
    public static final boolean isDriveSupported(Context context) {
        SharedPreferences sp = Prefs.getPreferences(context);
        boolean defaultVal = DeviceConfigFactory.getInstance().isDriveModeSupportedDefault();
        return sp.getBoolean("drive_supported", defaultVal);
    }

    /**
     * The broadcast is limited to this app's package and carries the new opt-in state as a boolean
     * extra.
     */
    public static void sendOptInChangedIntent(Context context, boolean isActivated) {
        Intent activatedIntent = new Intent();
        activatedIntent.setPackage(context.getPackageName());
        activatedIntent.setAction("com.motorola.assist.intent.action.APP_OPT_IN_CHANGED");
        activatedIntent.putExtra("com.motorola.assist.intent.extra.OPT_IN_STATE", isActivated);
        context.sendBroadcast(activatedIntent);
    }

    /**
     * Resets in order: the plain preferences, privacy set to 0, the meeting calendar choice
     * cleared with null, and the SCO preference. Only when the context engine supports location
     * does it also send a location opt-out request.
     */
    public static void resetSettings(Context context) {
        resetNormalPrefs(context);
        PrefMMI.setAssistPrivacy(context, 0);
        MeetingContextEventUtils.setMeetingCalendarsPref(context, null);
        HanashiDataUpgradeUtils.clearScoPref(context);
        if (LocationContextEventUtils.isCESupportsLocation(context)) {
            LocationContextEventUtils.sendOptInLocationRequest(context, false);
        }
    }

    /**
     * Sets both flags back to true in one editor. apply writes to disk in the background, but
     * later reads in this process already see the new values.
     */
    private static void resetNormalPrefs(Context context) {
        SharedPreferences preferences = Prefs.getPreferences(context);
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putBoolean(context.getString(R.string.KEY_BT_OPT_IN), true);
        prefEditor.putBoolean("oob_show_welcome_card", true);
        prefEditor.apply();
    }
}
