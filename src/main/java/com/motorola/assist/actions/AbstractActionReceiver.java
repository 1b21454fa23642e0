/*
 * Forwards each broadcast it receives to the action service class named by the subclass. It copies
 * the incoming intent so its action, data and extras reach the service unchanged, and setClass
 * makes the copy explicit. Subclasses supply the service class and a log tag, and an empty tag
 * falls back to this class's own.
 */
package com.motorola.assist.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.motorola.contextaware.common.util.Logger;

/**
 * Base class for all Action {@link BroadcastReceiver}s.
 */
public abstract class AbstractActionReceiver extends BroadcastReceiver {
    private static final String TAG = "AbstractActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String tag = getTag();
        if (TextUtils.isEmpty(tag)) {
            tag = TAG;
        }
        if (Logger.DEVELOPMENT) Logger.d(tag, "onReceive: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        Class<?> actionService = getActionService();
        if (actionService != null) {
            Intent actionServiceIntent = new Intent(intent);
            actionServiceIntent.setClass(context, actionService);
            context.startService(actionServiceIntent);
        } else {
            Logger.e(tag, "Action does not have an Action Service");
        }
    }

    protected abstract Class<?> getActionService();

    protected abstract String getTag();
}
