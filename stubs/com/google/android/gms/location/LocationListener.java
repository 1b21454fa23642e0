package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play Services' location LocationListener (Play Services is not served
 * here; see README): receives the fixes a LocationClient was asked for.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
