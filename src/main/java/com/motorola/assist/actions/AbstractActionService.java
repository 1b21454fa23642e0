/*
 * Runs each intent forwarded to it on the IntentService worker thread and hands it to the
 * subclass's AbstractAction through handleEvent. Events are therefore handled one after another
 * and off the main thread. Any throwable is logged here, so one bad intent does not stop handling
 * of later ones.
 */
package com.motorola.assist.actions;

import android.app.IntentService;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public abstract class AbstractActionService extends IntentService {

    private static final String TAG = "AbstractActionService";

    public AbstractActionService(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "Handle intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));
            AbstractAction actionInstance = getActionInstance();
            if (actionInstance == null) {
                Logger.e(TAG, "Action instance is null");
            } else {
                actionInstance.handleEvent(intent);
            }
        } catch (Throwable ex) {
            Logger.e(TAG, ex, " Error handling intent: ", intent.getAction());
        }
    }

    protected abstract AbstractAction getActionInstance();

}
