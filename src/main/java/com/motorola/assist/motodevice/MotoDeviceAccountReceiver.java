package com.motorola.assist.motodevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.location.LocationContextEventUtils;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.contextaware.common.util.Logger;

/**
 * Follows the Moto account while the device id opt-in is on (enabled by the opt-in, disabled by
 * the opt-out). A removed account ends the opt-in and asks the cards screen to show the device id
 * dialog; an added or changed account moves the opt-in to the account's current user id.
 */
public class MotoDeviceAccountReceiver extends BroadcastReceiver {
    private static final String TAG = "MotoDeviceAccountReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }
        final Context appContext = context.getApplicationContext();
        final String action = intent.getAction();

        if (AccountHelper.ACTION_ACCOUNT_REMOVED.equals(action)) {
            // The opt-out carries the user id, so it is sent before the id is cleared.
            LocationContextEventUtils.sendOptInLocationRequest(appContext, false);
            MotoDeviceId.updateLearnPreference(appContext, false);
            MotoDeviceId.updateMotoUidPreference(appContext, false);
            MotoDeviceId.updateShowDialogPreference(appContext, true);
            MotoDeviceId.updateMotoDeviceReceivers(appContext, false);
        } else if (AccountHelper.ACTION_ACCOUNT_ADDED.equals(action)
                || AccountHelper.ACTION_ACCOUNT_UPDATED.equals(action)
                || AccountHelper.ACTION_ACCOUNT_LOGIN_CHANGED.equals(action)) {
            if (MotoDeviceId.getLearnPreference(appContext)) {
                LocationContextEventUtils.sendOptInLocationRequest(appContext, false);
                MotoDeviceId.updateMotoUidPreference(appContext, true);
                LocationContextEventUtils.sendOptInLocationRequest(appContext, true);
            }
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }
}
