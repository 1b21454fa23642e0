/*
 * Runs on the IntentService worker thread and routes each incoming action to the matching callback
 * on the SuggestionManager singleton. The singleton is fetched with the application context on
 * every call. Actions it does not recognize are only logged.
 */
package com.motorola.assist.ui.suggestions;

import android.app.IntentService;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class SuggestionsService extends IntentService{
    private static final String TAG = "SuggestionsService";
    
    public SuggestionsService() {
        // The tag is also the worker thread name passed to IntentService.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        Logger.d(TAG, "Handle intent: action - ", action);
        
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            SuggestionManager.getInstance(getApplicationContext()).onBootCompleted();
        } else if ("com.motorola.assist.intent.action.APP_OPT_IN_CHANGED".equals(action)) {
            SuggestionManager.getInstance(getApplicationContext()).onOptInChanged(intent);
        } else if ("com.motorola.assist.intent.action.MODE_CHANGED".equals(action)) {
            SuggestionManager.getInstance(getApplicationContext()).onModeChanged(intent);
        } else if ("com.motorola.assist.intent.action.SUGGESTION_ALARM_FIRED".equals(action)) {
            SuggestionManager.getInstance(getApplicationContext()).onSuggestionAlarmFired(intent);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // A package replacement triggers two calls in this order: the replace handling, then a
            // contextual-services check.
            SuggestionManager.getInstance(getApplicationContext()).onMyPackageReplaced();
            SuggestionManager.getInstance(getApplicationContext()).onContextualServicesCheck();
        } else {
            Logger.w(TAG, "Unknown intent: " + intent);
        }
    }
}
