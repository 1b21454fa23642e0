package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play Services' maps CameraUpdateFactory (Play Services is not served here;
 * see README). Zoom levels are kept within [2, 21].
 */
public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                return new CameraPosition(latLng, clampZoom(zoom));
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                return new CameraPosition(current.target, clampZoom(zoom));
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                return new CameraPosition(latLng, current.zoom);
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit in a box of width x height
     * pixels less the padding on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
            final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, float density) {
                double west = Projection.mercatorX(bounds.southwest);
                double east = Projection.mercatorX(bounds.northeast);
                double north = Projection.mercatorY(bounds.northeast);
                double south = Projection.mercatorY(bounds.southwest);
                LatLng centre = Projection.fromMercator((west + east) / 2, (north + south) / 2);

                // Size of the bounds, in pixels, at zoom 0.
                double spanX = (east - west) * Projection.worldSize(0f, density);
                double spanY = (south - north) * Projection.worldSize(0f, density);
                double scale = Math.min((width - 2.0 * padding) / spanX,
                        (height - 2.0 * padding) / spanY);
                float zoom = (float) (Math.log(scale) / Math.log(2));
                return new CameraPosition(centre, clampZoom(zoom));
            }
        };
    }

    static float clampZoom(float zoom) {
        if (Float.isNaN(zoom)) {
            return MIN_ZOOM;
        }
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
