/*
 * Decides whether location runs in high accuracy mode from which location providers are enabled.
 */
package com.motorola.assist.utils;

import android.content.Context;
import android.location.LocationManager;

import com.motorola.contextaware.common.util.Logger;

public class LocationHelper {
    private static final String TAG = "LocationHelper";

    private LocationHelper() {
    }

    /**
     * True only when both the GPS and the network providers are enabled. One provider alone, or
     * neither, gives false. Development builds log both flags.
     */
    public static boolean isHighAccuracyLocationMode(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Location settings: Gps: ", gpsEnabled, ", network: ", networkEnabled);
        }
        if (gpsEnabled && networkEnabled) {
            return true;
        }
        return false;
    }
}
