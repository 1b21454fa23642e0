package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Play Services' MapFragment (Play Services is not served here; see README).
 * Its view is a plain surface that draws a grid fixed to the map, so pans and zooms show, and
 * hands its touches to the GoogleMap. getMap() gives that map while the view exists.
 */
public class MapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext());
        mMap = new GoogleMap(surface);
        surface.mMap = mMap;
        return surface;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    public final GoogleMap getMap() {
        return mMap;
    }

    static class MapSurface extends View {
        /** Grid spacing in map pixels at the current zoom, before density. */
        private static final float GRID_DP = 64f;

        GoogleMap mMap;
        private final Paint mGridPaint = new Paint();

        MapSurface(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xEE, 0xEA, 0xE0));
            mGridPaint.setColor(Color.rgb(0xC8, 0xC2, 0xB4));
            mGridPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mMap == null) {
                return;
            }
            CameraPosition camera = mMap.getCameraPosition();
            float density = getResources().getDisplayMetrics().density;
            double world = Projection.worldSize(camera.zoom, density);
            float step = GRID_DP * density;
            // The grid lines sit at fixed map positions, so they move with the camera.
            float offsetX = (float) (getWidth() / 2.0 - (Projection.mercatorX(camera.target) * world) % step);
            float offsetY = (float) (getHeight() / 2.0 - (Projection.mercatorY(camera.target) * world) % step);
            for (float x = offsetX % step; x < getWidth(); x += step) {
                canvas.drawLine(x, 0, x, getHeight(), mGridPaint);
            }
            for (float y = offsetY % step; y < getHeight(); y += step) {
                canvas.drawLine(0, y, getWidth(), y, mGridPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return mMap != null && mMap.onTouchEvent(event);
        }
    }
}
