package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play Services' maps Marker (Play Services is not served here; see README):
 * a point on the map. The stand-in GoogleMap adds no markers of its own.
 */
public final class Marker {
    private final LatLng mPosition;

    public Marker(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
