/*
 * Passes phone state broadcasts on to AutoSmsActionService by copying the intent, with its action
 * and extras, and pointing the copy at the service class. Any other action is only logged as a
 * warning.
 */
package com.motorola.assist.actions.autosms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.motorola.contextaware.common.util.Logger;

public class IncomingCallReceiver extends BroadcastReceiver {
    private static final String TAG = "IncomingCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }
        final String action = intent.getAction();
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            // The copy keeps the broadcast's extras, such as the call state, for the service to
            // read.
            final Intent autoSMSIntent = new Intent(intent);
            autoSMSIntent.setClass(context, AutoSmsActionService.class);
            context.startService(autoSMSIntent);
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }
}
