/*
 * Entry point for the suggestion alarms and events. SuggestionManager disables this component to
 * stop further suggestions.
 */
package com.motorola.assist.ui.notifications.suggestion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

/**
 * Forwards every received intent to {@link SuggestionsService}.
 */
public class SuggestionsReceiver extends BroadcastReceiver {

    private final static String TAG = "SuggestionsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "action : ", action);
        }

        // Copying keeps the action, type and extras, which the service and SuggestionManager read
        // to pick the handler and the mode.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, SuggestionsService.class);
        context.startService(serviceIntent);
    }

}
