package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Play Services' maps CameraUpdate (Play Services is not served here; see
 * README): a change of the camera, made by CameraUpdateFactory and applied by GoogleMap to its
 * current camera position.
 */
public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, float density);
}
