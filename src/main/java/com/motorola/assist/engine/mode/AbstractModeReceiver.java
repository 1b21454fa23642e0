/*
 * Turns every broadcast it receives into a REFRESH_MODE start request for AssistService, carrying
 * the subclass's mode key and the received intent as extras. Debug logging uses the subclass tag,
 * falling back to this class's tag when that is null or empty.
 */
package com.motorola.assist.engine.mode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.motorola.assist.engine.AssistService;
import com.motorola.contextaware.common.util.Logger;

public abstract class AbstractModeReceiver extends BroadcastReceiver {
    private final static String TAG = "AbstractModeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            String tag = getTag();
            if (TextUtils.isEmpty(tag)) {
                tag = TAG;
            }
            Logger.d(tag, "onReceive: ", intent.getAction());
            Logger.d(tag, "onReceive: Intent: " + intent.toUri(0));
        }

        Intent serviceIntent = new Intent("com.motorola.assist.intent.action.REFRESH_MODE");
        serviceIntent.putExtra("com.motorola.assist.intent.extra.MODE_KEY", getModeKey());
        // The original intent is passed along whole, so the service can read its action and
        // extras.
        serviceIntent.putExtra("com.motorola.assist.intent.extra.INTENT", intent);
        serviceIntent.setClass(context, AssistService.class);

        context.startService(serviceIntent);
    }

    protected abstract String getModeKey();
    protected abstract String getTag();
}
