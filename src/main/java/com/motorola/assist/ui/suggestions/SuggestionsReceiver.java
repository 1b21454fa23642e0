/*
 * Receives the suggestion alarm broadcasts and hands a copy of each intent, with its action, MIME
 * type and extras, to SuggestionsService. SuggestionManager enables and disables this component.
 */
package com.motorola.assist.ui.suggestions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class SuggestionsReceiver extends BroadcastReceiver {
    private static final String TAG = SuggestionsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.d(TAG, "action : ", action);

        // The MIME type copied here is what SuggestionManager later turns back into a mode key.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, SuggestionsService.class);
        context.startService(serviceIntent);
    }
}
