/*
 * Resolves a location record in both directions: a text label becomes a latitude/longitude, and a
 * latitude/longitude becomes a formatted address, trying the device Geocoder first and falling
 * back to the maps web service's JSON geocoding endpoint. The public setters and startCompletion
 * cancel the running lookups, store the listener, update the shared LocationData and start at most
 * one background task. That task's result handler writes the label or position and lastError back
 * into the same LocationData and calls run, which hands it to the stored listener once and then
 * clears it. When nothing needs looking up, postResult schedules run on the runner instead.
 * AutoCompleteQuery separately fetches place predictions for partial input.
 */
package com.motorola.assist.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class wraps Google's geocoding and autocomplete APIs to provide address auto completion or
 * geocoding to a LatLng. Clients can initialize a data at construction time and then use
 * setLabel(), setLatLng() and startCompletion() methods to get back a fully completed data.
 *
 */
public class LocationAutoComplete implements Runnable, LocationObjects, LocationConstants {
    static final String TAG = "LocationAutoComplete";

    /**
     * Use AddressQueryTask to locate an Android geocoded address and then use REST
     * API to find an address if needed.
     *
     */
    public static class AddressQueryTask extends AsyncRunner.HandlerTask<LatLng, String> {
        /**
         * Serves both as the HTTP executor for the network fallback and as the holder of the
         * Context given to the Geocoder.
         */
        JSONAPIQuery mAPIQuery;
        /**
         * Set only on the failure paths of queryName and not reset on success; the result handler
         * reads it only when the result is null.
         */
        LocationError mLastError;

        public AddressQueryTask(Context context, AsyncRunner.ResultHandler<String> handler) {
            super("AddressLocationQuery", LocationClientProxy.getRunner(), null, handler);
            mAPIQuery = new JSONAPIQuery(context);
        }

        @Override
        public String execute(LatLng input) {
            // The network query runs only when the Geocoder yields no address for the position.
            Address address = LocationUtils.getBestAddressForLatLng(new Geocoder(mAPIQuery.mContext), input);
            return address == null ? queryName(input): LocationUtils.formatAddressString(address);
        }

        /**
         * Builds a reverse-geocode URL such as ".../geocode/json?latlng=37.42,-122.08", to which
         * JSONAPIQuery appends sensor and key, and returns the first result's formatted_address,
         * or null with mLastError set.
         */
        String queryName(final LatLng latLng) {
            String result = null;
            final double latitude = latLng.latitude;
            final double longitude = latLng.longitude;

            // todo: consider using results from autocomplete query and then query all at once with
            // list of results
            JSONObject response = mAPIQuery.execute(mAPIQuery.mContext.getString(R.string.maps_web_service_url)
                    + "/maps/api/geocode/json?latlng="
                    + latitude + "," + longitude);
            // A null response means JSONAPIQuery has already recorded the cause, so that error is
            // copied.
            if (response == null)
                mLastError = mAPIQuery.mLastError;
            else
                try {
                    JSONArray results = response.getJSONArray("results");
                    // An empty results array makes getJSONObject(0) throw JSONException, so "no
                    // results" ends up as GEOCODE_NO_RESULTS.
                    result = results.getJSONObject(0).getString("formatted_address");
                } catch (JSONException ex) {
                    Logger.w(TAG, "LatLngLocationQuery: JSON error (no results or other error code) ", ex);
                    mLastError = LocationError.GEOCODE_NO_RESULTS;
                }

            return result;
        }
    };

    /**
     * Use REST API for address completion (exact and partial matches)
     *
     */
    public static class AutoCompleteQuery extends JSONAPIQuery {
        private List<String> mResultDescriptions = new ArrayList<String>();

        public AutoCompleteQuery(Context context) {
            super(context);
        }

        public List<String> getLastResults() {
            return mResultDescriptions;
        }

        @Override
        public JSONObject execute(String input) {
            // The query is limited to geocode types; the URL-encoding below keeps spaces, "&" and
            // "=" in the user's text from breaking the query string.
            final StringBuilder queryStr = new StringBuilder(mContext.getString(R.string.maps_web_service_url))
                    .append("/maps/api/place/autocomplete/json")
                    .append("?types=geocode");
            try {
                queryStr.append("&input=" + URLEncoder.encode(input, "utf8"));
            } catch (UnsupportedEncodingException ex) {
                Logger.w(TAG, "AutoCompleteQuery: Unsupported encoding in search input ", input, " ex:", ex);
                mLastError = LocationError.URL_UNSUPPORTED_ENCODING;
                return null;
            }

            // The base class appends the sensor and key parameters, performs the request and
            // parses the body.
            return super.execute(queryStr.toString());
        }

        /**
         * Collects each prediction's description in response order; on a parse error it returns
         * the entries gathered so far, possibly an empty list, never null.
         */
        public static List<String> toPredictionsList(JSONObject results) {
            List<String> resultsList = new ArrayList<String>();
            try {

                JSONArray predsJsonArray = results.getJSONArray("predictions");

                // Extract the Place descriptions from the results
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    // An element without "description" throws and ends the loop, so earlier
                    // descriptions are kept and later ones are dropped.
                    resultsList.add(predsJsonArray.getJSONObject(i).getString("description"));
                }
            } catch (JSONException ex) {
                Logger.w(TAG, "AutoCompleteQuery: unable to parse JSON (likely error code or empty) ",
                        ex);
            }
            return resultsList;

        }
    };

    /**
     * Use LatLngQueryTask to return a LatLng from a label (address, business name etc)
     */
    public static class LatLngQueryTask extends AsyncRunner.HandlerTask<String, LatLng> {
        JSONAPIQuery mAPIQuery;
        LocationError mLastError;

        public LatLngQueryTask(Context context, AsyncRunner.ResultHandler<LatLng> handler) {
            super("LatLngLocationQueryTask", LocationClientProxy.getRunner(), null, handler);
            mAPIQuery = new JSONAPIQuery(context);
        }

        @Override
        public LatLng execute(String input) {
            // As with addresses, the web service is queried only when the Geocoder finds nothing
            // for the name.
            Address addrObj = LocationUtils.getBestAddressForName(new Geocoder(mAPIQuery.mContext), input);
            return addrObj == null ? queryLatLng(input) : new LatLng(addrObj.getLatitude(), addrObj.getLongitude());
        }

        /**
         * Forward-geocodes the text and reads results[0].geometry.location.lat and lng; returns
         * null with mLastError set when encoding, the request or parsing fails.
         */
        LatLng queryLatLng(String input) {
            LatLng result = null;

            final StringBuilder queryStr = new StringBuilder(mAPIQuery.mContext.getString(R.string.maps_web_service_url))
                    .append("/maps/api/geocode/json");
            try {
                // The address is the first parameter so it starts the query with "?"; JSONAPIQuery
                // adds its own parameters with "&".
                queryStr.append("?address=" + URLEncoder.encode(input, "utf8"));
            } catch (UnsupportedEncodingException ex) {
                mLastError = LocationError.URL_UNSUPPORTED_ENCODING;
                return result; // fatal config error if we get this, couldn't happen at runtime
            }

            JSONObject response = mAPIQuery.execute(queryStr.toString());

            if (response == null) {
                mLastError = mAPIQuery.mLastError;
            } else {
                try {
                    // A missing or empty results array, or a first result lacking geometry or
                    // location, all fall into the catch and become GEOCODE_NO_RESULTS.
                    JSONArray results = response.getJSONArray("results");
                    JSONObject  loc = results.getJSONObject(0)
                            .getJSONObject("geometry")
                            .getJSONObject("location");

                    double latitude = loc.getDouble("lat");
                    double logitude = loc.getDouble("lng");

                    result = new LatLng(latitude, logitude);
                } catch (JSONException ex) {
                    Logger.w(TAG, "LatLngQueryTask: JSON error (likely error code returned)",
                            ex);
                    mLastError = LocationError.GEOCODE_NO_RESULTS;
                }
            }
            return result;
        }
    };

    /**
     * JSONAPIQuery is a base class for Google JSON API query tasks
     *
     */
    public static class JSONAPIQuery implements AsyncRunner.Executor<String, JSONObject> {
        /**
         * Used by subclasses and the tasks to read the service URL resource and to build
         * Geocoders.
         */
        Context mContext;
        LocationError mLastError;

        public JSONAPIQuery(Context context) {
            mContext = context;
        }

        /**
         * The input must already contain a "?" query part, because the sensor and key parameters
         * are added with "&". Reads the whole body, disconnects, then parses it. Returns null when
         * the URL is malformed, the connection or read fails, or the body is not a JSON object,
         * each case setting its own mLastError.
         */
        @Override
        public JSONObject execute(String input) {
            JSONObject result = null;
            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {
                StringBuilder sb = new StringBuilder(input);
                sb.append("&sensor=true");
                sb.append("&key=");
                sb.append(LocationClientProxy.sGOOGLE_SERVICES_API_KEY);

                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                // Load the results into a StringBuilder
                int read;
                char[] buff = new char[1024];
                // read returns -1 at end of stream; each chunk is appended with its actual length,
                // so a short final read adds no stale characters from the buffer.
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }

            } catch (MalformedURLException ex) {
                Logger.e(TAG, "JSONAPIQuery: error in API URL", ex);
                mLastError = LocationError.URL_ERROR;
                return null;
            } catch (IOException ex) {
                Logger.e(TAG, "JSONAPIQuery: Error connecting to API ", ex);
                mLastError = LocationError.HTTPS_CONNECTION_ERROR;
                return null;
            } finally {
                if (conn != null) {
                    // Runs on success and also after the returns inside the catch blocks, so the
                    // connection is released on every path.
                    conn.disconnect();
                }
            }

            if (result == null) {
                String response = jsonResults.toString();

                if (Logger.DEVELOPMENT)
                    Logger.d(TAG, "JSONAPIQuery:results:", response);

                try {
                    // An empty or truncated body fails here and is reported as
                    // HTTPS_RESPONSE_EMPTY.
                    result = new JSONObject(response);
                } catch (JSONException ex) {
                    Logger.w(TAG, "JSONAPIQuery: JSON error (likely empty string caused by timeout or no server response) ",
                            ex);
                    mLastError = LocationError.HTTPS_RESPONSE_EMPTY;
                }
            }
            return result;
        }


    };
    /**
     * The three helpers are created once and reused for every request; cancelQueries stops the two
     * tasks before a new one starts.
     */
    final AutoCompleteQuery mAutoCompleteQuery;
    final LatLngQueryTask mLatLngQueryTask;
    final AddressQueryTask mAddressQueryTask;
    final Context mContext;

    /**
     * The single record that every setter and result handler changes and that run passes to the
     * listener by reference.
     */
    LocationObjects.LocationData mLocationData;
    /**
     * Non-null only while a request is pending; run clears it after delivering.
     */
    LocationClientProxy.LocationListener mListener;
    LocationError mError;

    public LocationAutoComplete(Context context, LocationConfig config) {
        // Starts from a new LocationData built from the config.
        this(context, new LocationData(config));
    }

    public LocationAutoComplete(Context context, LocationData data) {
        mContext = context;
        // The listener fields are initialised before this constructor body runs, so the tasks
        // receive non-null handlers.
        mAddressQueryTask = new AddressQueryTask(context, mAddressListener);
        mLatLngQueryTask = new LatLngQueryTask(context, mLatLngListener);
        mAutoCompleteQuery = new AutoCompleteQuery(context);
        mLocationData = data;

        // A null argument is replaced so that later code can use mLocationData without null
        // checks.
        if (mLocationData == null)
            mLocationData = new LocationData(null);
    }

    // Callbacks
    AsyncRunner.ResultHandler<String> mAddressListener = new AsyncRunner.ResultHandler<String>() {
        // On success stores the address as the label and marks SUCCESS; on null copies the task's
        // error and leaves the label as it was. Either way run then notifies the listener.
        @Override
        public void onResult(String result) {
            if (result == null) {
                if (Logger.DEVELOPMENT)
                    Logger.d(TAG, "AddressCompletionQuery: onResult address is null for:", mLocationData);
                mLocationData.lastError = mAddressQueryTask.mLastError;
            } else {
                if (Logger.DEVELOPMENT)
                    Logger.d(TAG, "AddressCompletionQuery: onResult address:", result, " for:", mLocationData);
                mLocationData.label = result;
                mLocationData.lastError = LocationObjects.LocationError.SUCCESS;
            }
            // run is called directly here rather than through postResult.
            LocationAutoComplete.this.run();
        }
    };

    AsyncRunner.ResultHandler<LatLng> mLatLngListener = new AsyncRunner.ResultHandler<LatLng>() {
        // Mirrors the address handler: a position and SUCCESS on success, the task's error on
        // null, then run delivers the data.
        @Override
        public void onResult(LatLng result) {
            if (result == null) {
                if (Logger.DEVELOPMENT)
                    Logger.d(TAG, "LatLngCompletionQuery: onResult latlng is null for:", mLocationData);
                mLocationData.lastError = mLatLngQueryTask.mLastError;
            } else {
                if (Logger.DEVELOPMENT)
                    Logger.d(TAG, "LatLngCompletionQuery: onResult latlng:", result, " for:", mLocationData);
                mLocationData.latLng = result;
                mLocationData.lastError = LocationObjects.LocationError.SUCCESS;
            }
            LocationAutoComplete.this.run();
        }
    };

    AsyncRunner.ResultHandler<JSONObject> mOnAutoComplete = new AsyncRunner.ResultHandler<JSONObject>() {
        // Only logs; the returned JSON is not examined.
        @Override
        public void onResult(JSONObject results) {
            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "onResult for AutoComplete results");
        }
    };

    public LocationData getLocationData() {
        return mLocationData;
    }

    /**
     * Uses the current data as both the source and the target of the completion.
     */
    public void startCompletion(LocationClientProxy.LocationListener listener) {
        startCompletion(mLocationData, listener);
    }

    public AutoCompleteQuery getAutoCompleteQuery() {
        return mAutoCompleteQuery;
    }

    /**
     * Chooses the work by what the data holds: label and position post at once, a label alone
     * starts a forward lookup, a position alone starts a reverse lookup, and neither still posts
     * so the listener gets an answer. Cancelling first keeps an older task from running alongside
     * the new one.
     */
    public void startCompletion(LocationData rule, LocationClientProxy.LocationListener listener) {
        cancelQueries();

        mListener = listener;
        mLocationData.set(rule);

        // A label with a position is already complete; a label alone is looked up for its position.
        if (mLocationData.label != null && !mLocationData.label.isEmpty()) {
            if (mLocationData.latLng != null) {
                postResult(mLocationData);
            } else {
                // This path uses the LocationClientProxy runner, whereas the setters below start
                // tasks on AsyncRunner.getRunnerInstance().
                mLatLngQueryTask.start(LocationClientProxy.getRunner(), mLocationData.label);
            }
        } else {
            AsyncRunner.Runner theRunner = LocationClientProxy.getRunner();
            if (mLocationData.latLng != null) { // easy, just generate a label
                mAddressQueryTask.start(theRunner, mLocationData.latLng);
            } else {
                // don't have enough info to do anything productive, still post the result so the client gets feedback
                postResult(mLocationData);
            }
        }
    }

    /**
     * latLng must not be null, since equals is called on it. An equal position reuses the cached
     * data; any other position clears the label to "" and starts a reverse lookup.
     */
    public void setLatLng(LatLng latLng, LocationClientProxy.LocationListener listener) {
        cancelQueries();
        mListener = listener;
        if ( latLng.equals(mLocationData.latLng)) { //already here, just post the cached result
            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "setLatLng posting existing result for latLng: ", latLng, " result:", mLocationData );
            postResult(mLocationData);
        } else {
            mLocationData.latLng = latLng;
            mLocationData.label = "";
            mAddressQueryTask.start(AsyncRunner.getRunnerInstance(), mLocationData.latLng);
        }
    }

    /**
     * label must not be null. The cache test is a substring match: "Main St" is found in a long
     * label "12 Main St, Springfield" and posts the cached data without a lookup, and an empty
     * label matches any long label.
     */
    public void setLabel(String label, LocationClientProxy.LocationListener listener) {
        cancelQueries();
        mListener = listener;
        if (mLocationData.getLongLabel().contains(label)) {
            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "setLabel posting existing result for label: ", label, " result:", mLocationData );
            postResult(mLocationData);
        } else {
            mError = null;
            mLocationData.label = label;
            mLocationData.latLng = null;
            // The position was cleared above, so the data delivered on failure carries the new
            // label with no position.
            mLatLngQueryTask.start(AsyncRunner.getRunnerInstance(), mLocationData.label);
        }
    }

    // Clears the current location and looks up a LatLng for the search string.
    public void setSearchString(String search, LocationClientProxy.LocationListener listener) {
        // Unlike setLabel, this always queries, with no check against the cached data.
        cancelQueries();
        mListener = listener;
        mError = null;
        mLocationData.label = search;
        mLocationData.latLng = null;
        mLatLngQueryTask.start(AsyncRunner.getRunnerInstance(), search);
    }

    /**
     * Only the two tasks are cancelled; AutoCompleteQuery is not a task and has nothing to cancel
     * here.
     */
    void cancelQueries() {
        mAddressQueryTask.cancel();
        mLatLngQueryTask.cancel();
    }

    @Override
    public void run() {
        // Delivery happens once per request: if a posted run and a late handler both arrive, the
        // first notifies and the second only logs, because mListener is cleared.
        if (mListener != null) {
            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "run calling listener onLocationUpdate:", mListener, " location:", mLocationData);
            mListener.onResult(mLocationData);
            mListener = null;
        } else {
            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "run found cancelled request for location:", mLocationData);
        }
    }

    /**
     * Posts this object to the runner, so run later delivers mLocationData to the listener rather
     * than calling it inline from the setter.
     */
    void postResult(LocationData rule) {
        AsyncRunner.getRunnerInstance().post(this);
    }


}
