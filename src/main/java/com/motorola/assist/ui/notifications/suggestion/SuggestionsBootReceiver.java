/*
 * Forwards the boot-completed broadcast to SuggestionsService and logs any other action.
 */
package com.motorola.assist.ui.notifications.suggestion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

/**
 * Starts SuggestionsService when boot has completed
 */
public class SuggestionsBootReceiver extends BroadcastReceiver {

    private static final String TAG = "SuggestionsBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "action : ", action);
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // The copy keeps the action, so SuggestionsService routes it to
            // SuggestionManager.onBootCompleted. setClass makes it an explicit service intent.
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setClass(context, SuggestionsService.class);
            context.startService(serviceIntent);
        } else {
            Logger.w(TAG, "Unhandled intent: " , action);
        }
    }
}
