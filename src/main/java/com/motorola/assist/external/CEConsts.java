/*
 * Gathers the intent actions, extras, state values, config strings, provider URIs and column names
 * shared by Assist and the context engine (CE). Classes implement this interface so they can use
 * the names without a prefix; interface fields are public, static and final anyway.
 */
package com.motorola.assist.external;

import android.net.Uri;

public interface CEConsts {

    // Broadcast actions exchanged with CE
    public static final String ACTION_CE_REQUEST = "com.motorola.context.engine.REQUEST";
    /**
     * The reply action for a location opt-in subscribe request.
     */
    public static final String ACTION_CE_LOCATION_OPTIN_SUBSCRIBE_RESPONSE = "com.motorola.context.location.optin.subscribe.resp";
    /**
     * HomeMode and WorkMode send this action to the base class's subscribe processing.
     */
    public static final String ACTION_CE_MODE_SUBSCRIBE = "com.motorola.context.location.subscribe";
    /**
     * HomeMode and WorkMode send this action to the base class's context-change processing.
     */
    public static final String ACTION_CE_CONTEXT_CHANGE = "com.motorola.context.CONTEXT_CHANGE";
    /**
     * CEInitReceiver turns this action into a mode reconfigure request to AssistService.
     */
    public static final String ACTION_CE_INIT_COMPLETE = "com.motorola.context.engine.INIT_COMPLETE";
    public static final String ACTION_CE_CURRENT_STATE = "com.motorola.context.CURRENT_STATE";
    /**
     * The same string as AssistClearDataReceiver.ACTION_ASSIST_DATA_CLEARED. CEClearDataReceiver
     * sends it to the engine package only.
     */
    public static final String ACTION_CLEAR_DATA = "com.motorola.context.CLEAR_DATA";

    /**
     * The request keywords paired with ACTION_CE_REQUEST.
     */
    public static final String REQUEST_SUBSCRIBE = "subscribe";
    public static final String REQUEST_CANCEL = "subscribe_cancel";
    public static final String REQUEST_FEEDBACK = "feedback";

    // Response values
    public final static String RESPONSE_STATUS_SUCCESS = "success";
    public final static String RESPONSE_STATUS_FAILURE = "failure";
    /**
     * The event name that marks a reply to a subscribe request.
     */
    public final static String RESPONSE_EVENT_SUBSCRIBE = "subscribe_response";

    // All extras used between Assist and CE
    public static final String EXTRA_EVENT = "com.motorola.context.engine.intent.extra.EVENT";
    public static final String EXTRA_REQUEST_ID = "com.motorola.context.engine.intent.extra.REQUEST_ID";
    public static final String EXTRA_RESPONSE_ID = "com.motorola.context.engine.intent.extra.RESPONSE_ID";
    public static final String EXTRA_STATUS = "com.motorola.context.engine.intent.extra.STATUS";
    public static final String EXTRA_CONFIG = "com.motorola.context.engine.intent.extra.CONFIG";
    public static final String EXTRA_STATE = "com.motorola.context.engine.intent.extra.STATE";
    /**
     * Unlike most extras here, this key and EXTRA_TYPE are short, unqualified names.
     */
    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_STATES = "com.motorola.context.states";
    public static final String EXTRA_FEEDBACK = "com.motorola.context.engine.intent.extra.FEEDBACK";
    public static final String EXTRA_CONSUMER = "com.motorola.context.engine.intent.extra.CONSUMER";
    public static final String EXTRA_CONSUMER_PACKAGE = "com.motorola.context.engine.intent.extra.CONSUMER_PACKAGE";
    public static final String EXTRA_PUBLISHER_KEY = "com.motorola.context.engine.intent.extra.PUBLISHER_KEY";
    public static final String EXTRA_TYPE = "type";
    /**
     * The key for the mode token, which is built as a prefix plus a state value, such as
     * "home_DWELL".
     */
    public static final String EXTRA_TOKEN = "com.motorola.assist.mode.token";
    public static final String EXTRA_I_M_NOT_DRIVING = "im_not_driving";
    public static final String EXTRA_SOURCE = "Source";

    /**
     * The same string as TYPE_LEARNED. HomeMode and WorkMode call onNewLearnedLocation when they
     * get this value.
     */
    public static final String VALUE_LEARNED = "LEARNED";

    // All responses from CE
    public static final String RESPONSE_STATE_IN = "IN";

    // EXTRA_TYPE values
    public static final String TYPE_USER_SET = "USER_SET";
    /**
     * These string types go with the integer ids TYPE_ID_USER_SET (0) and TYPE_ID_LEARNED (1)
     * below.
     */
    public static final String TYPE_LEARNED = "LEARNED";

    // CE config file names
    public static final String CONFIG_HOME = "Geofence=Home;Version=1.0";
    /**
     * HomeMode and WorkMode return their config string from getModeConfig; the two differ only in
     * the geofence name.
     */
    public static final String CONFIG_WORK = "Geofence=Work;Version=1.0";
    public static final String CONFIG_VEHICLE_GPS = "VehicleConfig=gps;Version=1.0";
    /**
     * The GPS plus Bluetooth vehicle config has its own version value, unlike the GPS-only one.
     */
    public static final String CONFIG_VEHICLE_GPS_BT = "VehicleConfig=gpsbt;Version=2.0";
    /**
     * A format string whose one %s takes the uid, so a uid of 42 gives
     * "Geofence=Personalize;uid=42;Version=1.0".
     */
    public static final String CONFIG_LOCATION_OPT_IN = "Geofence=Personalize;uid="
            + "%s" + ";Version=1.0";
    public static final String CONFIG_ALL_LOCATIONS = "Geofence=AllConfigs;Version=1.0";

    // Assist variable states of interest
    public static final String VALUE_DWELL = "DWELL";
    /**
     * HomeMode notifies AssistService on this value, while WorkMode ends its mode.
     */
    public static final String VALUE_REMOVED = "REMOVED";
    /**
     * HomeMode only logs this value and waits for DWELL, and WorkMode treats it as unhandled.
     */
    public static final String VALUE_ENTER = "ENTER";
    /**
     * Both location modes end on EXIT, CANCELLED, UPDATED and GEOFENCE_NOT_AVAILABLE.
     */
    public static final String VALUE_EXIT = "EXIT";
    public static final String VALUE_UPDATED = "UPDATED";
    public static final String VALUE_CANCELLED = "CANCELLED";
    public static final String VALUE_GEOFENCE_NOT_AVAILABLE = "GEOFENCE_NOT_AVAILABLE";

    // EXTRA_TYPE ids
    public static final int TYPE_ID_USER_SET = 0;
    /**
     * The integer ids that match TYPE_USER_SET and TYPE_LEARNED.
     */
    public static final int TYPE_ID_LEARNED = 1;

    // Context providers
    public final static Uri URI_ENGINE = Uri.parse(
            "content://com.motorola.context.provider/context_list");
    /**
     * Both URIs below use the same authority as URI_ENGINE and differ only in path.
     */
    public final static Uri URI_ENGINE_FEEDBACK = Uri.parse(
            "content://com.motorola.context.provider/feedback_types");
    /**
     * The path matches PUBLISHER_LOCATION_KEY.
     */
    public final static Uri URI_LOCATION = Uri.parse(
            "content://com.motorola.context.provider/com.motorola.context.publisher.location");

    // Package names
    public final static String PKG_CONTEXT_ENGINE = "com.motorola.context";

    // Permission used for broadcasts to CE
    public final static String CONTEXT_ENGINE_PERMISSION = PKG_CONTEXT_ENGINE + ".permission.CONTEXT";

    // Publisher keys
    public static final String PUBLISHER_LOCATION_KEY = "com.motorola.context.publisher.location";
    public static final String PUBLISHER_DRIVE_KEY = "com.motorola.context.publisher.InVehicle";

    // Values to check for vehicle status
    public static final String VALUE_IN_VEHICLE = "InVehicle";
    /**
     * With VALUE_IN_VEHICLE, these are the two vehicle states that can be compared against.
     */
    public static final String VALUE_NONE = "None";

    // Columns exposed by Location private provider
    public static final String COLUMN_CONFIG = "config";
    public static final String COLUMN_ADDRESS = "address";
    /**
     * COLUMN_PUBLISHER and COLUMN_FEEDBACK are not part of PROJECTION_LOCATION.
     */
    public static final String COLUMN_PUBLISHER = "publisher";
    public static final String COLUMN_RADIUS = "radius";
    public static final String COLUMN_SOURCE = "source";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_FEEDBACK = "feedback";

    /**
     * A cursor built from this projection has config at index 0, address at 1, latitude at 2,
     * longitude at 3, source at 4 and radius at 5. Reordering the array changes those indexes.
     */
    public static final String[] PROJECTION_LOCATION = {
        COLUMN_CONFIG,
        COLUMN_ADDRESS,
        COLUMN_LATITUDE,
        COLUMN_LONGITUDE,
        COLUMN_SOURCE,
        COLUMN_RADIUS
    };

    // values supported by the Location Private Provider
    public static final String VALUE_LATITUDE = "latitude";
    /**
     * These strings equal the matching COLUMN_ names.
     */
    public static final String VALUE_LONGITUDE = "longitude";
    public static final String VALUE_ADDRESS = "address";
    public static final String VALUE_RADIUS = "radius";
    public static final String VALUE_CONFIG = "config";

    // docked source value
    public static final String SOURCE_DOCK = "docked";

    // user cancelled config value
    public static final String VALUE_USER_CANCELLED = "user_cancelled";
    /**
     * Like VALUE_USER_CANCELLED, this is a config value, not a state value.
     */
    public static final String VALUE_USER_DECLINED = "user_declined";

    // Used to build the request ID for Assist Opt in
    public final static String ASSIST_OPT_IN_REQUEST_ID = "ASSIST_OPT_IN_";

    // set location, remove location and loitering_delay values
    public static final String VALUE_SET_LOCATION = "set_location";
    public static final String VALUE_REMOVE_LOCATION = "remove_location";
    /**
     * The key for the dwell delay.
     */
    public static final String VALUE_DWELL_DELAY = "loitering_delay";
}
