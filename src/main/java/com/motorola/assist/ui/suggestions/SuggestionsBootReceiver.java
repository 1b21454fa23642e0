/*
 * Forwards every broadcast it receives to SuggestionsService as a copy of the incoming intent. The
 * action, type and extras arrive unchanged; only the target component is replaced.
 */
package com.motorola.assist.ui.suggestions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class SuggestionsBootReceiver extends BroadcastReceiver {
    private static final String TAG = SuggestionsBootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(TAG, "action : ", action);

        // Copying the intent keeps the received action and type, which the service needs to tell
        // events apart.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, SuggestionsService.class);
        context.startService(serviceIntent);
    }
}
