package com.google.android.gms.location;

/**
 * Stand-in for Google Play Services' LocationRequest (Play Services is not served here; see
 * README): the interval and priority of a request for location updates.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** The default: balanced power and accuracy. */
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval = 60L * 60L * 1000L;
    private long mFastestInterval = mInterval / 6;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public int getPriority() {
        return mPriority;
    }
}
