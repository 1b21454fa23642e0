package com.motorola.assist.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.motorola.contextaware.common.util.Logger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for the location classes. The Geocoder calls block, so they run on the AsyncRunner
 * worker. A Geocoder that fails, times out or finds nothing gives a null address, and the callers
 * then ask the web API.
 */
class LocationUtils implements LocationConstants {
    private static final String TAG = "LocationUtils";

    private static final int MAX_GEOCODER_RESULTS = 5;
    private static final long GEOCODER_TIMEOUT_MILLIS = 10000L;

    private LocationUtils() {
    }

    /**
     * A location counts once it has a position; a device fix has no label yet.
     */
    static boolean isValidLocation(LocationData data) {
        return data != null && data.latLng != null;
    }

    static boolean isLocationServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Returns the first address that has address lines, or null.
     */
    static Address getBestAddressForLatLng(Geocoder geocoder, LatLng latLng) {
        List<Address> addresses = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                GeocodeResult result = new GeocodeResult();
                geocoder.getFromLocation(latLng.latitude, latLng.longitude, MAX_GEOCODER_RESULTS, result);
                addresses = result.await();
            } else {
                addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude,
                        MAX_GEOCODER_RESULTS);
            }
        } catch (IOException ex) {
            Logger.w(TAG, "getBestAddressForLatLng: geocoder failed for ", latLng, " ex:", ex);
        } catch (IllegalArgumentException ex) {
            Logger.w(TAG, "getBestAddressForLatLng: invalid position ", latLng, " ex:", ex);
        }

        if (addresses != null) {
            for (Address address : addresses) {
                if (address.getMaxAddressLineIndex() >= 0) {
                    return address;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first address that has a position, or null.
     */
    static Address getBestAddressForName(Geocoder geocoder, String name) {
        List<Address> addresses = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                GeocodeResult result = new GeocodeResult();
                geocoder.getFromLocationName(name, MAX_GEOCODER_RESULTS, result);
                addresses = result.await();
            } else {
                addresses = geocoder.getFromLocationName(name, MAX_GEOCODER_RESULTS);
            }
        } catch (IOException ex) {
            Logger.w(TAG, "getBestAddressForName: geocoder failed for ", name, " ex:", ex);
        } catch (IllegalArgumentException ex) {
            Logger.w(TAG, "getBestAddressForName: invalid name ", name, " ex:", ex);
        }

        if (addresses != null) {
            for (Address address : addresses) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    return address;
                }
            }
        }
        return null;
    }

    /**
     * Joins the address lines with ", ", the delimiter LocationData.getShortLabel() splits on.
     */
    static String formatAddressString(Address address) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                sb.append(LOCATION_ADDRESS_DELIM_TOKEN);
            }
            sb.append(address.getAddressLine(i));
        }
        return sb.toString();
    }

    /**
     * Waits on the worker thread for the answer of the listener forms of the Geocoder (API 33+).
     * An error or a timeout gives null.
     */
    static class GeocodeResult implements Geocoder.GeocodeListener {
        final CountDownLatch mDone = new CountDownLatch(1);
        volatile List<Address> mAddresses;

        @Override
        public void onGeocode(List<Address> addresses) {
            mAddresses = addresses;
            mDone.countDown();
        }

        @Override
        public void onError(String errorMessage) {
            Logger.w(TAG, "GeocodeResult: geocoder error ", errorMessage);
            mDone.countDown();
        }

        List<Address> await() {
            try {
                if (!mDone.await(GEOCODER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                    Logger.w(TAG, "GeocodeResult: geocoder timed out");
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            return mAddresses;
        }
    }
}
