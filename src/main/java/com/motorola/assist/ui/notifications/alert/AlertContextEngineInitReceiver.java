/*
 * Forwards the context engine's init-complete broadcast to AlertService, copying the intent so its
 * action and extras reach the service; any other action is ignored without logging.
 */
package com.motorola.assist.ui.notifications.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.external.CEConsts;
import com.motorola.contextaware.common.util.Logger;

public class AlertContextEngineInitReceiver extends BroadcastReceiver implements CEConsts {
    private static final String TAG = "AlertCEInitReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "action : ", action);
        }

        if ("com.motorola.context.engine.INIT_COMPLETE".equals(action)) {
            // The copy keeps the action, which AlertService matches to call
            // onContextEngineComplete.
            final Intent serviceIntent = new Intent(intent);
            serviceIntent.setClass(context, AlertService.class);
            context.startService(serviceIntent);
        }
    }
}
