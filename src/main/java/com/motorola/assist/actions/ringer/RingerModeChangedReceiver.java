/*
 * Relays the system ringer mode change broadcast (AudioManager.RINGER_MODE_CHANGED_ACTION) to
 * RingerActionService. It copies the intent, points the copy at the service class and starts it,
 * so the action and extras arrive unchanged. Any other action is only logged as a warning.
 */
package com.motorola.assist.actions.ringer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.motorola.contextaware.common.util.Logger;

public class RingerModeChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "RingerModeChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }
        String action = intent.getAction();
        if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
            Intent newIntent = new Intent(intent);
            newIntent.setClass(context, RingerActionService.class);
            context.startService(newIntent);
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }
}
