/*
 * Passes the talk-to-me enable broadcast on to CarDockService; any other action is only logged.
 */
package com.motorola.assist.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.cardock.CarDockService;
import com.motorola.contextaware.common.util.Logger;

public class EnableTalkToMeReceiver extends BroadcastReceiver {
    private static final String TAG = "EnableTalkToMeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive: ", intent.toUri(1));
        }

        String action = intent.getAction();
        if ("com.motorola.contextaware.intent.action.ENABLE_TALK_TO_ME".equals(action)) {
            // The copy keeps the original action and extras, so CarDockService sees the same
            // request. Only the target class changes.
            Intent service = new Intent(intent);
            service.setClass(context, CarDockService.class);
            context.startService(service);
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }

}
