/*
 * Forwards every received broadcast, unchanged except for its target, to ModeNotificationService,
 * so notification work runs in that service rather than in the receiver.
 */
package com.motorola.assist.ui.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class ModeNotificationReceiver extends BroadcastReceiver {

    public static final String TAG = "ModeNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        // The copy keeps the action, type and extras that the service dispatches on; setClass only
        // makes it explicit.
        Intent sendEvent = new Intent(intent);
        sendEvent.setClass(context, ModeNotificationService.class);
        context.startService(sendEvent);
    }
}
