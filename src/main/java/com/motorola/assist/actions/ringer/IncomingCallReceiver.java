/*
 * Forwards phone-state-changed broadcasts to RingerActionService by starting the service with a
 * copy of the broadcast intent. Any other action is logged and dropped. RingerAction switches this
 * receiver component on only while a favorites or repeated-calls option is enabled.
 */
package com.motorola.assist.actions.ringer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.motorola.contextaware.common.util.Logger;

public class IncomingCallReceiver extends BroadcastReceiver {

    private static final String TAG = "IncomingCallReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }

        final String action = intent.getAction();

        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            // The copy keeps the action and the state and incoming-number extras. setClass turns
            // it into an explicit intent for the service.
            final Intent handleCallIntent = new Intent(intent);
            handleCallIntent.setClass(context, RingerActionService.class);
            context.startService(handleCallIntent);
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }

}
