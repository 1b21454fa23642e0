/*
 * Answers the context engine's init-complete broadcast by asking AssistService to reconfigure
 * modes, and passes the original broadcast along intact. Any other action is only logged.
 */
package com.motorola.assist.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.engine.AssistService;
import com.motorola.contextaware.common.util.Logger;

public class CEInitReceiver extends BroadcastReceiver {

    private static final String TAG = "CEInitReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive: ", intent.toUri(1));
        }

        String action = intent.getAction();
        if (CEConsts.ACTION_CE_INIT_COMPLETE.equals(action)) {
            Intent service = new Intent("com.motorola.assist.intent.action.RECONFIGURE_MODE");
            // The whole received intent goes inside as a nested extra, so the service can read its
            // extras.
            service.putExtra("com.motorola.assist.intent.extra.INTENT", intent);
            service.setClass(context, AssistService.class);
            context.startService(service);
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }
}
