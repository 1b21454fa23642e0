package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for Google Play Services' GoogleMap (Play Services is not served here; see README).
 * It keeps a camera position over the view MapFragment made for it: moveCamera applies an update
 * at once, animateCamera applies it when the duration has passed on the main looper (a newer
 * move, animation or touch cancels it), and both then call the camera change listener. A drag on
 * the view pans the camera while scroll gestures are enabled and reports the change when the
 * finger lifts; a tap reports a map click. It draws no tiles, markers or location layer.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled = false;

    private OnMarkerDragListener mOnMarkerDragListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMapClickListener mOnMapClickListener;

    private Animation mAnimation;

    private float mTouchX;
    private float mTouchY;
    private boolean mDragging;

    GoogleMap(View view) {
        mView = view;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), density());
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        setCamera(update.apply(mCamera, density()));
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelAnimation();
        mAnimation = new Animation(update, callback);
        mHandler.postDelayed(mAnimation, Math.max(0, durationMs));
    }

    /**
     * Removes markers, shapes and overlays. The stand-in adds none, so the camera is all it keeps.
     */
    public void clear() {
    }

    private void setCamera(CameraPosition camera) {
        mCamera = camera;
        mView.invalidate();
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(camera);
        }
    }

    private void cancelAnimation() {
        if (mAnimation != null) {
            Animation animation = mAnimation;
            mAnimation = null;
            mHandler.removeCallbacks(animation);
            if (animation.mCallback != null) {
                animation.mCallback.onCancel();
            }
        }
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    /**
     * Touch handling of the map view: drags pan the camera, taps report the point.
     */
    boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelAnimation();
                mTouchX = event.getX();
                mTouchY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mTouchX;
                float dy = event.getY() - mTouchY;
                if (!mDragging && mUiSettings.isScrollGesturesEnabled()
                        && Math.hypot(dx, dy) > ViewConfiguration.get(mView.getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                }
                if (mDragging) {
                    // The camera moves against the finger, so the map follows it.
                    Point centre = new Point(Math.round(mView.getWidth() / 2f - dx),
                            Math.round(mView.getHeight() / 2f - dy));
                    mCamera = new CameraPosition(getProjection().fromScreenLocation(centre), mCamera.zoom);
                    mTouchX = event.getX();
                    mTouchY = event.getY();
                    mView.invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    setCamera(mCamera);
                } else if (mOnMapClickListener != null) {
                    Point point = new Point(Math.round(event.getX()), Math.round(event.getY()));
                    mOnMapClickListener.onMapClick(getProjection().fromScreenLocation(point));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    setCamera(mCamera);
                }
                return true;
            default:
                return false;
        }
    }

    private class Animation implements Runnable {
        final CameraUpdate mUpdate;
        final CancelableCallback mCallback;

        Animation(CameraUpdate update, CancelableCallback callback) {
            mUpdate = update;
            mCallback = callback;
        }

        @Override
        public void run() {
            if (mAnimation != this) {
                return;
            }
            mAnimation = null;
            setCamera(mUpdate.apply(mCamera, density()));
            if (mCallback != null) {
                mCallback.onFinish();
            }
        }
    }
}
