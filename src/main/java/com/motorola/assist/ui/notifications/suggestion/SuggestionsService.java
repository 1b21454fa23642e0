/*
 * Runs suggestion work off the main thread. IntentService handles queued intents one at a time on
 * a worker thread and stops itself when the queue is empty. Each recognized action maps to one
 * SuggestionManager handler, and anything else is logged.
 */
package com.motorola.assist.ui.notifications.suggestion;

import android.app.IntentService;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

/**
 * Dispatches suggestion related intents to {@link SuggestionManager}
 */
public class SuggestionsService extends IntentService {

    private static final String TAG = "SuggestionsService";

    public SuggestionsService() {
        // The tag also names the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Handle intent: action - ", action);
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // The application context is passed because the manager and scheduler singletons keep
            // the first context they receive.
            SuggestionManager.getInstance(getApplicationContext()).onBootCompleted();
        } else if ("com.motorola.assist.intent.action.APP_OPT_IN_CHANGED".equals(action)) {
            SuggestionManager.getInstance(getApplicationContext()).onOptInChanged(intent);
        } else if ("com.motorola.assist.intent.action.MODE_CHANGED".equals(action)) {
            SuggestionManager.getInstance(getApplicationContext()).onModeChanged(intent);
        } else if (SuggestionAlarmScheduler.ACTION_SUGGESTION_ALARM_FIRED.equals(action)) {
            SuggestionManager.getInstance(getApplicationContext()).onSuggestionAlarmFired(intent);
        } else {
            Logger.w(TAG, "Unknown intent: " + intent);
        }
    }

}
