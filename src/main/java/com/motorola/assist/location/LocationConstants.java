/*
 * Holds shared settings for the location picker: map zoom and camera animation times, the allowed
 * geofence radius range with a default per place, web request endpoints, the address delimiter and
 * a freshness limit for a current fix. It extends LocationObjects, so anything that implements it
 * sees both these constants and the location types.
 */
package com.motorola.assist.location;

import android.text.format.DateUtils;

public interface LocationConstants extends LocationObjects {
    public static final float MAP_DEFAULT_ZOOM_LEVEL = 16f;

    public static final float MAP_MIN_RADIUS = 10f;
    public static final float MAP_MAX_RADIUS = 250f;
    /**
     * The allowed radius spans 250 - 10 = 240. LocationData clamps every radius into [10, 250].
     */
    public static final float MAP_RADIUS_RANGE = MAP_MAX_RADIUS - MAP_MIN_RADIUS;
    public static final float MAP_DEFAULT_RADIUS_HOME = 50f;
    public static final float MAP_DEFAULT_RADIUS_WORK = 100f;

    public static final int MAP_CAMERA_LATLNG_ZOOM_DURATION_MS = 450;
    public static final int MAP_CAMERA_LATLNGBOUNDS_DURATION_MS = 300;
    public static final int MAP_CAMERA_ZOOM_DURATION_MS = 350;

    public static final float MAP_DEFAULT_MAP_TO_CIRCLE_WIDTH_RATIO = 1.6f;
    /**
     * This is the inverse of the 1.6 ratio, about 0.625.
     */
    public static final float MAP_DEFAULT_CIRCLE_TO_MAP_WIDTH_RATIO = 1f / MAP_DEFAULT_MAP_TO_CIRCLE_WIDTH_RATIO;

    public static final String GEOCODE_API_REQUEST_URL = "https://maps.googleapis.com/maps/api/geocode/json";
    public static final String PLACES_API_REQUEST_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json";

    public static final String LOCATION_ADDRESS_DELIM_TOKEN = ", ";

    /**
     * 5 * 1000 = 5000 ms.
     */
    public static final long MAX_CURRENT_LOCATION_AGE_MILLIS = 5 * DateUtils.SECOND_IN_MILLIS;


}
