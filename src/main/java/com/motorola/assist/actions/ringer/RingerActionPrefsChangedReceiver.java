/*
 * Forwards the ringer-prefs-changed broadcast to RingerActionService. The received intent is
 * copied, retargeted at the service class and started, so the service gets the same action and
 * extras. Any other action is only logged as a warning.
 */
package com.motorola.assist.actions.ringer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class RingerActionPrefsChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "RingerActionPrefsChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            // The intent is turned into a URI only in development builds, so other builds skip
            // that cost.
            Logger.d(TAG, "onReceive: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }
        String action = intent.getAction();
        if (RingerActionPrefs.ACTION_RINGER_ACTION_PREFS_CHANGED.equals(action)) {
            Intent newIntent = new Intent(intent);
            newIntent.setClass(context, RingerActionService.class);
            context.startService(newIntent);
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }
}
