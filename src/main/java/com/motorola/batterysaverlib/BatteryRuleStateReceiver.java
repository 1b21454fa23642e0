/*
 * Forwards rule-state-changed broadcasts to BatterySaverService as a copy that keeps the action
 * and extras, so rule handling runs on the service's worker thread. Other actions are only logged
 * as errors.
 */
package com.motorola.batterysaverlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class BatteryRuleStateReceiver extends BroadcastReceiver {
    private static final String TAG = "BatteryRuleStateReceiver";

    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "Received intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        final String action = intent.getAction();
        // The action constant is shared with the service, which matches the same value when
        // dispatching.
        if (BatterySaverService.ACTION_RULE_STATE_CHANGED.equals(action)) {
            //Forward to service
            final Intent svcIntent = new Intent(intent);
            svcIntent.setClass(context, BatterySaverService.class);
            context.startService(svcIntent);
        } else {
            Logger.e(TAG, "Unknown intent: action: ", action);
        }
    }
}
