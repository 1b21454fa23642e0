package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Play Services' maps Projection (Play Services is not served here; see
 * README): a Web-Mercator projection of one camera position onto a view. At zoom z the whole
 * world is 256 * 2^z density-independent pixels wide, and the camera target is at the view's
 * centre.
 */
public final class Projection {
    static final double TILE_SIZE_DP = 256.0;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mWorldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mWorldSize = worldSize(camera.zoom, density);
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mercatorX(mCamera.target) * mWorldSize + (point.x - mWidth / 2.0);
        double y = mercatorY(mCamera.target) * mWorldSize + (point.y - mHeight / 2.0);
        return fromMercator(x / mWorldSize, y / mWorldSize);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(
                fromScreenLocation(new Point(0, mHeight)),
                fromScreenLocation(new Point(mWidth, mHeight)),
                fromScreenLocation(new Point(0, 0)),
                fromScreenLocation(new Point(mWidth, 0)));
    }

    static double worldSize(float zoom, float density) {
        return TILE_SIZE_DP * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180 and 1 at 180. */
    static double mercatorX(LatLng latLng) {
        return (latLng.longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top and 1 at the bottom. */
    static double mercatorY(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        double clampedY = Math.max(0.0, Math.min(1.0, y));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clampedY))));
        return new LatLng(latitude, x * 360.0 - 180.0);
    }
}
