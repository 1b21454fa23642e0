package com.motorola.assist.motodevice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

/**
 * The device id opt-in state: the learn preference (the same key as the settings switch), the
 * stored Moto user id, the show-dialog flag, and the two receivers that follow the account and the
 * context engine while learning is on. The account itself is read from the Moto account provider
 * through AccountHelper.
 */
public class MotoDeviceId {
    private static final String TAG = "MotoDeviceId";

    private static final String KEY_MOTO_UID = "com.motorola.assist.motodevice.KEY_MOTO_UID";
    private static final String KEY_SHOW_DIALOG = "com.motorola.assist.motodevice.KEY_SHOW_DIALOG";

    private MotoDeviceId() {
    }

    /**
     * The email of the Moto account on this device, or null when there is none (no account, or no
     * account provider on this device).
     */
    public static String getCurrentMotorolaIdEmail(Context context) {
        String email = getAccountData(context, AccountHelper.MOTOID_USER_CREDS_EMAIL);
        return TextUtils.isEmpty(email) ? null : email;
    }

    public static boolean getLearnPreference(Context context) {
        return Prefs.getPreferences(context).getBoolean(
                context.getString(R.string.KEY_LOCATION_LEARNING), false);
    }

    public static void updateLearnPreference(Context context, boolean learn) {
        SharedPreferences.Editor editor = Prefs.getPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.KEY_LOCATION_LEARNING), learn);
        editor.apply();
    }

    /**
     * Never null: "" when no user id is stored.
     */
    public static String getMotoUidPreference(Context context) {
        return Prefs.getPreferences(context).getString(KEY_MOTO_UID, "");
    }

    /**
     * true stores the user id of the current Moto account ("" when there is none), false clears
     * it. The value can be read straight after the call.
     */
    public static void updateMotoUidPreference(Context context, boolean store) {
        SharedPreferences.Editor editor = Prefs.getPreferences(context).edit();
        if (store) {
            String uid = getAccountData(context, AccountHelper.MOTOID_USER_ACCOUNT_ID);
            editor.putString(KEY_MOTO_UID, uid == null ? "" : uid);
        } else {
            editor.remove(KEY_MOTO_UID);
        }
        editor.commit();
    }

    public static boolean getShowDialogPreference(Context context) {
        return Prefs.getPreferences(context).getBoolean(KEY_SHOW_DIALOG, false);
    }

    public static void updateShowDialogPreference(Context context, boolean show) {
        SharedPreferences.Editor editor = Prefs.getPreferences(context).edit();
        editor.putBoolean(KEY_SHOW_DIALOG, show);
        editor.apply();
    }

    public static void updateMotoDeviceReceivers(Context context, boolean enabled) {
        AndroidUtils.setComponentEnabled(context,
                new Class<?>[] { MotoDeviceAccountReceiver.class, MotoDeviceCEReceiver.class },
                enabled);
    }

    /**
     * A device without the Moto account provider refuses the call: that reads as no account.
     */
    private static String getAccountData(Context context, String key) {
        try {
            return AccountHelper.getAccountData(context.getContentResolver(), key,
                    AccountHelper.MOTOID_USER_CREDS_TYPE);
        } catch (RuntimeException ex) {
            Logger.w(TAG, "Moto account not available: ", ex.getMessage());
            return null;
        }
    }
}
