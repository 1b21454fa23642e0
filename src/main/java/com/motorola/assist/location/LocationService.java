package com.motorola.assist.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.motorola.assist.external.CEConsts;
import com.motorola.contextaware.common.util.Logger;

/**
 * Receives the intents that LocationReceiver, AssistClearDataReceiver and CEClearDataReceiver
 * forward. When the context engine's data is cleared, the home and work locations cached by
 * LocationClientProxy are dropped too. The proxy's maps and dispatchers belong to the main thread,
 * so the work runs in onStartCommand.
 */
public class LocationService extends Service implements CEConsts {
    private static final String TAG = "LocationService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onStartCommand: ", action);
        }

        if (ACTION_CLEAR_DATA.equals(action) || (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)
                && intent.getDataString() != null
                && intent.getDataString().contains(PKG_CONTEXT_ENGINE))) {
            // The context engine no longer holds the locations, so it is not told again.
            LocationClientProxy.getInstance(getApplicationContext()).removeAllLocationData();
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
