package com.motorola.assist.motodevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.external.CEConsts;
import com.motorola.assist.location.LocationContextEventUtils;
import com.motorola.contextaware.common.util.Logger;

/**
 * Context engine events for the device id opt-in, while it is on (enabled by the opt-in, disabled
 * by the opt-out): when the engine (re)starts, the location opt-in is sent again; the engine's
 * answer to the opt-in request is logged.
 */
public class MotoDeviceCEReceiver extends BroadcastReceiver {
    private static final String TAG = "MotoDeviceCEReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }
        final Context appContext = context.getApplicationContext();
        final String action = intent.getAction();

        if (CEConsts.ACTION_CE_INIT_COMPLETE.equals(action)) {
            if (MotoDeviceId.getLearnPreference(appContext)) {
                LocationContextEventUtils.sendOptInLocationRequest(appContext, true);
            }
        } else if (CEConsts.ACTION_CE_LOCATION_OPTIN_SUBSCRIBE_RESPONSE.equals(action)) {
            Logger.i(TAG, "Location opt-in response: ",
                    intent.getStringExtra(CEConsts.EXTRA_RESPONSE_ID), ", status: ",
                    intent.getStringExtra(CEConsts.EXTRA_STATUS));
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }
}
