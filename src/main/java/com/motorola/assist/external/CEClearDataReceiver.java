/*
 * Extends the clear-data forwarding for the case where the context engine's own package data is
 * cleared. The superclass forwarding always runs first. Then, for a package-data-cleared intent
 * naming the engine package, LocationService is started once more and a clear-data broadcast is
 * sent to the engine.
 */
package com.motorola.assist.external;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.motorola.assist.location.LocationService;
import com.motorola.contextaware.common.util.Logger;

public class CEClearDataReceiver extends AssistClearDataReceiver implements CEConsts {

    private static final String TAG = "CEClearDataReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both services are started for every intent before the action is checked.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {

            // For ACTION_PACKAGE_DATA_CLEARED this is a "package:<name>" URI, so the whole URI
            // is compared against the engine package URI.
            String pkg = intent.getDataString();
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "onReceive: ", pkg);
            }

            // This covers both a null and an empty data string, which are only logged.
            if (TextUtils.isEmpty(pkg)) {
                Logger.w(TAG, "Invalid package: ", pkg);
            } else if (pkg.equals("package:" + PKG_CONTEXT_ENGINE)) {
                // This uses this class's own private copy, because the superclass method is
                // private. LocationService is therefore started a second time for this intent.
                clearLocationData(context, intent);
                Intent clearIntent = new Intent(ACTION_CLEAR_DATA);
                clearIntent.setPackage(PKG_CONTEXT_ENGINE);
                // Delivery is limited to the engine package and to receivers holding the engine
                // permission.
                context.sendBroadcast(clearIntent, CONTEXT_ENGINE_PERMISSION);
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Sent Clear Data message to CE");
                }
            }
        } else {
            // Other actions have already been forwarded by the superclass and are only logged
            // here.
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }

    private void clearLocationData(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClass(context, LocationService.class);
        context.startService(service);
    }
}
