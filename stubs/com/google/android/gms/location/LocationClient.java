/*
 * Imitates Play Services' location client on top of the platform LocationManager rather than the
 * library's fused provider. connect() posts the connection to the main looper, where it either
 * fails with SERVICE_MISSING or calls onConnected; a disconnect() before that runs cancels it.
 * Once connected, each listener gets one platform listener per provider, gps and network for high
 * accuracy and network alone for any other priority. Removing a listener, re-requesting it or
 * disconnecting unregisters those platform listeners.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Services' LocationClient (Play Services is not served here; see
 * README), backed by the platform's LocationManager: connect() reports the connection on the main
 * looper, getLastLocation() gives the newest last-known fix of the enabled providers, and
 * requestLocationUpdates() listens to gps and network for high accuracy, to network otherwise,
 * delivering the fixes on the main looper.
 */
public class LocationClient {
    private static final String TAG = "LocationClient";

    private final Context mContext;
    private final GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener mConnectionFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, List<android.location.LocationListener>> mUpdates =
            new HashMap<LocationListener, List<android.location.LocationListener>>();

    private LocationManager mLocationManager;
    private boolean mConnecting;
    private boolean mConnected;

    public LocationClient(Context context,
            GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        mContext = context;
        mConnectionCallbacks = connectionCallbacks;
        mConnectionFailedListener = connectionFailedListener;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    // disconnect() came first
                    return;
                }
                mConnecting = false;
                mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                if (mLocationManager == null) {
                    mConnectionFailedListener.onConnectionFailed(
                            new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                } else {
                    mConnected = true;
                    mConnectionCallbacks.onConnected((Bundle) null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        if (mConnected) {
            for (LocationListener listener : new ArrayList<LocationListener>(mUpdates.keySet())) {
                removeLocationUpdates(listener);
            }
            mConnected = false;
        }
    }

    public Location getLastLocation() {
        if (!mConnected) {
            return null;
        }
        Location newest = null;
        for (String provider : mLocationManager.getProviders(true)) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException ex) {
                Log.w(TAG, "getLastLocation: no permission for " + provider, ex);
            }
        }
        return newest;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        if (!mConnected) {
            return;
        }
        // A new request for the same listener replaces the old one.
        removeLocationUpdates(listener);

        String[] providers = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
                : new String[] { LocationManager.NETWORK_PROVIDER };
        final List<android.location.LocationListener> adapters =
                new ArrayList<android.location.LocationListener>();
        for (String provider : providers) {
            // One platform listener per provider: registering one listener twice replaces it.
            android.location.LocationListener adapter = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // A fix already queued when the updates were removed is dropped.
                    if (mUpdates.get(listener) == adapters) {
                        listener.onLocationChanged(location);
                    }
                }
            };
            try {
                mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0f,
                        adapter, Looper.getMainLooper());
                adapters.add(adapter);
            } catch (SecurityException ex) {
                Log.w(TAG, "requestLocationUpdates: no permission for " + provider, ex);
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "requestLocationUpdates: no provider " + provider, ex);
            }
        }
        mUpdates.put(listener, adapters);
    }

    public void removeLocationUpdates(LocationListener listener) {
        List<android.location.LocationListener> adapters = mUpdates.remove(listener);
        if (adapters != null) {
            for (android.location.LocationListener adapter : adapters) {
                mLocationManager.removeUpdates(adapter);
            }
        }
    }
}
