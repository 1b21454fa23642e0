/*
 * Talks to the CE through a content provider and through permission-protected broadcasts. It
 * checks whether the location publisher is registered, subscribes to or cancels location opt-in,
 * sends set, remove and user-declined feedback for a geofence config, and reads stored addresses
 * back as LocationData. Queries run on the calling thread unless the listener overload is used,
 * which moves the provider read to an AsyncTask and reports the result on the main thread. Every
 * outgoing request reuses one request action, the location publisher key and the CONTEXT
 * permission; requests differ only in event, consumer and feedback map.
 */
package com.motorola.assist.location;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.motorola.assist.external.CEConsts;
import com.motorola.assist.motodevice.MotoDeviceId;
import com.motorola.contextaware.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationContextEventUtils implements CEConsts {

    private static final String TAG = "LocationCxtEvtUtils";

    public static final String ACTION_CONFIRM_LOCATION = "com.motorola.assist.intent.action.CONFIRM_LOCATION";

    private LocationContextEventUtils() {
        // Must not be instantiated
    }

    /**
     * Callback for the asynchronous check. It receives the same value the blocking
     * isCESupportsLocation returns.
     */
    public interface CEResultListener {
        void onResult(boolean supportsLocation);
    }

    /**
     * Returns at once. The provider query runs in a SupportLocationTask, and listener is called
     * later with the result, so listener must not be null.
     */
    public static void isCESupportsLocation(Context context, CEResultListener listener) {
        new SupportLocationTask(context, listener).execute();
    }

    /**
     * Blocking check that scans the rows of the URI_ENGINE provider and returns true at the first
     * row whose publisher column equals the location publisher key. A null cursor and a missing
     * match both give false, so the caller cannot tell an absent provider from an unsupported one.
     */
    public static final boolean isCESupportsLocation(Context context) {
        Cursor publisherCursor = context.getContentResolver().query(URI_ENGINE, null, null, null, null);
        boolean supportsLocation = false;
        if (publisherCursor == null) {
            Logger.e(TAG, "Cursor is null for CE supports location query");
        } else {
            try {
                // The loop stops at the first match. The finally block closes the cursor whether
                // the loop breaks, ends or throws.
                while (publisherCursor.moveToNext()) {
                    String publisherName = publisherCursor.getString(publisherCursor.getColumnIndex("publisher"));

                    if (publisherName.equals("com.motorola.context.publisher.location")) {
                        supportsLocation = true;
                        break;
                    }
                }
            } finally {
                publisherCursor.close();
            }

            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "isCESupportsLocation: " + supportsLocation);
            }
        }

        return supportsLocation;
    }

    /**
     * Keeps the Context and the listener until the background query finishes. A new instance is
     * made per call because an AsyncTask can execute only once.
     */
    private static class SupportLocationTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private CEResultListener mListener;

        public SupportLocationTask(Context context, CEResultListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            // Runs on a worker thread, so the blocking provider query stays off the UI thread.
            return isCESupportsLocation(mContext);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. The boxed result is unboxed into the listener's boolean.
            mListener.onResult(result);
        }

    }

    /**
     * Asks the CE to subscribe to, or cancel, location personalisation for this device. subscribe
     * true sends event subscribe and false sends subscribe_cancel. The request id is
     * ASSIST_OPT_IN_ plus that event, for example ASSIST_OPT_IN_subscribe_cancel.
     */
    public static final void sendOptInLocationRequest(Context context, boolean subscribe) {
        String event = subscribe ? "subscribe" : "subscribe_cancel";

        String uId = MotoDeviceId.getMotoUidPreference(context);

        // Without a stored UID the config string cannot name the device. Nothing is broadcast;
        // only a warning is logged.
        if (uId == null || uId.isEmpty()) {
            Logger.w(TAG, "Unable to send location opt in " + event + " event: NO UID");
            return;
        }

        Intent request = new Intent("com.motorola.context.engine.REQUEST");
        request.putExtra("com.motorola.context.engine.intent.extra.EVENT", event);
        request.putExtra("com.motorola.context.engine.intent.extra.PUBLISHER_KEY",
                "com.motorola.context.publisher.location");
        request.putExtra("com.motorola.context.engine.intent.extra.REQUEST_ID", "ASSIST_OPT_IN_" + event);
        // Replies are addressed to this consumer name within this package.
        request.putExtra("com.motorola.context.engine.intent.extra.CONSUMER",
                "com.motorola.context.location.optin.subscribe.resp");
        request.putExtra("com.motorola.context.engine.intent.extra.CONSUMER_PACKAGE", context.getPackageName());
        // With UID abc, the config becomes Geofence=Personalize;uid=abc;Version=1.0.
        request.putExtra("com.motorola.context.engine.intent.extra.CONFIG", String.format("Geofence=Personalize;uid=%s;Version=1.0",
                MotoDeviceId.getMotoUidPreference(context)));
        // Only receivers that hold the CONTEXT permission get the request.
        context.sendBroadcast(request, "com.motorola.context.permission.CONTEXT");

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Location opt-in request send with event: " + event);
        }
    }

    /**
     * Sends set_location feedback so the CE stores this address and these coordinates for the
     * geofence config. The coordinates arrive as strings and radius is converted with
     * Float.toString, so every map value is a String. The HashMap travels as a Serializable extra.
     */
    static final void setLocation(Context context, String config, String address,
            String latitude, String longitude, float radius) {
        Intent feedbackIntent = new Intent("com.motorola.context.engine.REQUEST");

        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.PUBLISHER_KEY",
                "com.motorola.context.publisher.location");
        // for the feedback the receiver is CURRENT_STATE consumer
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER",
                "com.motorola.context.CURRENT_STATE");
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER_PACKAGE", context.getPackageName());
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.EVENT", "feedback");

        HashMap<String, String> feedback = new HashMap<String, String>();
        feedback.put("type", "set_location");
        feedback.put("config", config);
        feedback.put("address", address);
        feedback.put("latitude", latitude);
        feedback.put("longitude", longitude);
        feedback.put("radius", Float.toString(radius));
        // The loitering delay is fixed at 30000 ms, the same value logged below as the dwell.
        feedback.put("loitering_delay", "30000");
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.FEEDBACK", feedback);

        context.sendBroadcast(feedbackIntent, "com.motorola.context.permission.CONTEXT");

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "setLocation: config = " + config);
            Logger.d(TAG, "setLocation: address = " + address);
            Logger.d(TAG, "setLocation: latitude = " + latitude);
            Logger.d(TAG, "setLocation: longitude = " + longitude);
            Logger.d(TAG, "setLocation: radius = " + radius);
            Logger.d(TAG, "setLocation: dwell in ms = " + 30000);
        }
    }

    /**
     * Takes the config string from the LocationConfig and sends the long label, which is never
     * null, as the address. latLng must be set, or reading its fields throws.
     */
    static final void setLocation(Context context, LocationObjects.LocationData locationData) {
        setLocation(context, locationData.config.config, locationData.getLongLabel(),
                String.valueOf(locationData.latLng.latitude),
                String.valueOf(locationData.latLng.longitude),
                locationData.radius);
    }

    /**
     * Uses the same feedback envelope as setLocation, but the map carries only type
     * remove_location and the config. This asks the CE to drop the stored location for that
     * geofence.
     */
    static final void removeLocation(Context context, String config) {
        Intent feedbackIntent = new Intent("com.motorola.context.engine.REQUEST");

        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.PUBLISHER_KEY",
                "com.motorola.context.publisher.location");
        // for the feedback the receiver is CURRENT_STATE consumer
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER",
                "com.motorola.context.CURRENT_STATE");
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER_PACKAGE", context.getPackageName());
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.EVENT", "feedback");

        HashMap<String, String> feedback = new HashMap<String, String>();
        feedback.put("type", "remove_location");
        feedback.put("config", config);
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.FEEDBACK", feedback);

        context.sendBroadcast(feedbackIntent, "com.motorola.context.permission.CONTEXT");

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "remove address sent to CE for config : " + config);
        }
    }

    /**
     * Uses the same envelope with type user_declined, telling the CE that the user rejected the
     * location for this config.
     */
    static final void declineLocation(Context context, String config) {
        Intent feedbackIntent = new Intent("com.motorola.context.engine.REQUEST");

        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.PUBLISHER_KEY",
                "com.motorola.context.publisher.location");
        // for the feedback the receiver is CURRENT_STATE consumer
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER",
                "com.motorola.context.CURRENT_STATE");
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER_PACKAGE", context.getPackageName());
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.EVENT", "feedback");

        HashMap<String, String> feedback = new HashMap<String, String>();
        feedback.put("type", "user_declined");
        feedback.put("config", config);
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.FEEDBACK", feedback);

        context.sendBroadcast(feedbackIntent, "com.motorola.context.permission.CONTEXT");

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "user declined location sent to CE for config : " + config);
        }
    }

    /**
     * Reads stored locations for one config from the URI_LOCATION provider, passing the config
     * string as the selection. Returns null if the cursor is null or the query throws. A throw
     * while reading rows returns the rows read so far. No rows gives an empty list.
     */
    static final ArrayList<LocationObjects.LocationData> queryCEAddresses(Context context,
            LocationObjects.LocationConfig locConfig) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "queryCEAddresses: " + locConfig.config);
        }

        ArrayList<LocationObjects.LocationData> locDataList = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(URI_LOCATION, PROJECTION_LOCATION, locConfig.config, null, null, null);

            if (cursor != null) {
                locDataList = new ArrayList<LocationObjects.LocationData>();

                while (cursor.moveToNext()) {
                    // getColumnIndexOrThrow makes a missing column throw, and the catch below
                    // turns that into a logged error.
                    String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                    double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                    float radius = cursor.getFloat(cursor.getColumnIndexOrThrow("radius"));
                    String source = cursor.getString(cursor.getColumnIndexOrThrow("source"));

                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Address: " + address + " lat: " + latitude + " lon: " + longitude + " radius: " + radius + " source: " + source);
                    }

                    // Source LEARNED maps to LEARNED, USER_SET maps to CONFIRMED, and any other
                    // value maps to CURRENT.
                    LocationObjects.LocationState locState = LocationObjects.LocationState.valueOfSource(source);
                    if (locState == null) {
                        continue;
                    }
                    // Each row becomes a LocationData with no Address object. Its constructor
                    // clamps the radius into [10, 250].
                    LocationObjects.LocationData loc = new LocationObjects.LocationData(locConfig, address, latitude,
                            longitude, null, radius, locState);
                    locDataList.add(loc);
                }
            }
        } catch (Throwable t) {
            // Catching Throwable means any provider or parsing failure is logged instead of
            // reaching the caller.
            Logger.e(TAG, t, " Error while querying CE for location: ", locConfig.config);
        } finally {
            // Closing the cursor in finally releases it on both success and error.
            if (cursor != null) {
                cursor.close();
            }
        }
        return locDataList;
    }

}
