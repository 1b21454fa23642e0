/*
 * Serves location results for each LocationConfig from two sources: CE address lookups (learned,
 * confirmed, relearned) and a one-shot current fix from Play services. Listeners receive these
 * results through a process-wide singleton whose request methods lazily build one LocationQuery
 * per config. Each query keeps one result slot and one LocationQueryDispatcher per LocationState,
 * both indexed by ordinal. A request registers the listener with the dispatcher for the wanted
 * state and posts a cached result if one exists; otherwise it starts the CE query, the
 * current-location query, or both. Incoming data lands in the slots through setResult, clearResult
 * or setError, which wake dispatchers that post their listeners' callbacks onto the shared runner,
 * and cancelling the last listener across all configs quits that runner.
 */
package com.motorola.assist.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.motorola.assist.location.AsyncRunner.MultiDispatcher;
import com.motorola.assist.location.AsyncRunner.ResultDispatcher;
import com.motorola.assist.location.AsyncRunner.ResultHandler;
import com.motorola.assist.location.AsyncRunner.ResultTask;
import com.motorola.assist.location.AsyncRunner.Runner;
import com.motorola.assist.location.LocationObjects.LocationConfig;
import com.motorola.assist.location.LocationObjects.LocationData;
import com.motorola.assist.location.LocationObjects.LocationError;
import com.motorola.assist.location.LocationObjects.LocationState;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

import java.util.List;
import java.util.Map;

public class LocationClientProxy implements LocationConstants {
    static final String TAG = "LocationClientProxy";

    /**
     * Guards lazy creation of sInstance so that concurrent first calls build only one proxy.
     */
    private static Object sLock = new Object();
    private static LocationClientProxy sInstance = null;

    /**
     * Set from resources only when getInstance creates the singleton.
     */
    static String sGOOGLE_SERVICES_API_KEY = "";

    /**
     * Returns the process-wide proxy. The Context of the first call is kept for all later work,
     * and contexts passed on later calls are ignored.
     */
    public static LocationClientProxy getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new LocationClientProxy(context);
                sGOOGLE_SERVICES_API_KEY = context.getResources().getString(
                        R.string.google_browser_api_key);
            }
        }
        return sInstance;
    }

    /**
     * Dispatchers, callbacks and CE queries all post to and remove from this one shared runner, so
     * quitting it affects every config.
     */
    public static Runner getRunner() {
        return AsyncRunner.getRunnerInstance();
    }

    /**
     * Both query arrays are sized by the number of LocationConfig values and indexed by config
     * ordinal. Entries stay null until a request for that config fills them.
     */
    LocationClientProxy(Context context) {
        int len = LocationConfig.values().length;
        mContext = context;
        mCurrentLocationQuery = new CurrentLocationQuery(mContext);
        mCELocationQueries = new CELocationQuery[len];
        mLocationQueries = new LocationQuery[len];
    }

    Context mContext;
    LocationQuery[] mLocationQueries;
    CELocationQuery[] mCELocationQueries;
    CurrentLocationQuery mCurrentLocationQuery;

    public static interface LocationListener extends ResultHandler<LocationData> {}

    public static interface LocationDispatcher<U> extends ResultDispatcher<U> {
        public LocationError getError();
    };

    /**
     * Delivers the results of one LocationState of one query to its listeners. resultState names
     * which slot of query.mResults is currently handed out, and a NONE dispatcher follows
     * whichever state last qualified.
     */
    public static class LocationQueryDispatcher
            implements LocationDispatcher<LocationData> {
        LocationQuery query;
        String mName;
        /**
         * Keyed by listener, so registering the same listener twice reuses one callback instead of
         * posting it twice.
         */
        Map<ResultHandler<LocationData>, LocationCallback> mListeners
                = new ArrayMap<ResultHandler<LocationData>, LocationCallback>();
        LocationState state;
        LocationState resultState;

        public LocationQueryDispatcher(LocationState state, LocationQuery query) {
            this.state = state;
            this.query = query;
        }

        static boolean isValidResult(LocationData data) {
            return LocationUtils.isValidLocation(data);
        }

        /**
         * Built lazily and used only in log lines: the config name, ": ", then the state name.
         */
        String getName() {
            if (mName == null) {
                mName = query.mLocationConfig.name() + ": " + state.name();
            }
            return mName;
        }

        @Override
        public LocationError getError() {
            LocationData data = getResult();
            return data == null ? null : data.lastError;
        }
        /**
         * Reads the slot live on each call, so a callback sees the data present when it runs
         * rather than when it was posted. Null while no resultState is set.
         */
        LocationData getResult() {
            return resultState != null ? query.mResults[resultState.ordinal()] : null;
        }

        @Override
        public boolean hasResult() {
            // The "current" result is not cached, so always false
            return (state == LocationState.CURRENT) ? false : getResult() != null;
        }

        public boolean hasRequests() {
            return !mListeners.isEmpty();
        }

        @Override
        public boolean requestResult(ResultHandler<LocationData> listener) {
            LocationCallback cb = mListeners.get(listener);
            final boolean result;
            if (cb == null) {
                cb = new LocationCallback(this, listener);
                mListeners.put(listener, cb);
            }

            if (hasResult()) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, getName(),
                            " LocationQueryDispatcher: requestResult posting previous result");
                }
                getRunner().post(cb);
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public boolean cancelRequest(ResultHandler<LocationData> listener) {
            final LocationCallback cb = mListeners.remove(listener);
            final boolean result;
            if (cb != null) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, getName(),
                            " LocationQueryDispatcher: cancelRequest success for:", listener);
                }
                getRunner().removeCallbacks(cb);
                cb.dispose();
                result = true;
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public void onResult(LocationData data) {
            onResult(data.state);
        }

        /**
         * Two paths. A state that is neither this dispatcher's own state nor its current
         * resultState is taken only by the NONE dispatcher, and only for CURRENT, LEARNED or
         * CONFIRMED; RELEARNED has no case there and is ignored. Any other update concerns what
         * this dispatcher already serves: resultState follows whether the slot is filled, and
         * listeners are always posted.
         */
        public void onResult(LocationState s) {
            if (resultState != s && state != s) {
                if (state == LocationState.NONE) {
                    switch (s) {
                        case CURRENT: case LEARNED: case CONFIRMED:
                            // For example, with resultState LEARNED, a later CURRENT replaces it
                            // only if CURRENT.ordinal() exceeds LEARNED.ordinal(). A slot whose
                            // location fails isValidResult is skipped whatever its ordinal.
                            if ((resultState == null || resultState.ordinal() < s.ordinal())
                                    && isValidResult(query.mResults[s.ordinal()])) {
                                resultState = s;
                                if (Logger.DEVELOPMENT) {
                                    Logger.d(TAG, getName(),
                                            " LocationQueryDispatcher:onResult Posting resultState:",
                                            s);
                                }
                                postResult();
                                return;
                            }
                            break;
                        case NONE:
                            // Should have returned already
                            break;
                    }
                }
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, getName(),
                            " LocationQueryDispatcher:onResult IGNORING resultState:", s);
                }
            } else {
                // Reached for this dispatcher's own state or the state it currently shows. A
                // cleared slot drops resultState, so listeners are posted null; an example is a
                // NONE dispatcher showing LEARNED after clearResult(LEARNED).
                if (query.mResults[s.ordinal()] == null) {
                    resultState = null;
                } else {
                    resultState = s;
                }
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, getName(),
                            " LocationQueryDispatcher:onResult Posting resultState:", s);
                }
                postResult();
            }
        }

        /**
         * Posts the callback of every listener; each callback reads getResult() only when it runs.
         */
        void postResult() {
            for (LocationCallback cb : mListeners.values()) {
                getRunner().post(cb);
            }
        }

        @Override
        public void invalidate() {
            resultState = null;
        }

        @Override
        public void dispose() {
            for (LocationCallback cb : mListeners.values()) {
                getRunner().removeCallbacks(cb);
                cb.dispose();
            }
        }
    }

    /**
     * Runnable posted on the shared runner for one listener. It fetches the dispatcher's result at
     * run time and does nothing once disposed.
     */
    static class LocationCallback implements Runnable {
        public LocationCallback(LocationQueryDispatcher handler, ResultHandler<LocationData> listener) {
            mListener = listener;
            mHandler = handler;
        }

        LocationQueryDispatcher mHandler;
        ResultHandler<LocationData> mListener;
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onResult(mHandler.getResult());
            }
        }
        public void dispose() {
            mHandler = null;
            mListener = null;
        }
    }

    /**
     * Per-config state: one result slot and one dispatcher per LocationState. The CURRENT slot
     * starts as an empty LocationData, and the other slots start null. The constructor calls
     * getInstance, so the proxy singleton exists afterwards.
     */
    public static class LocationQuery {
        public LocationQuery(Context context, LocationConfig type) {
            mProxy = LocationClientProxy.getInstance(context);
            mContext = context;
            mLocationConfig = type;
            mResults[LocationState.CURRENT.ordinal()] = new LocationData(type, LocationState.CURRENT);
        }
        LocationConfig mLocationConfig;
        Context mContext;
        LocationClientProxy mProxy;

        LocationQueryDispatcher[] mHandlers =
                new LocationQueryDispatcher[LocationState.values().length];
        LocationData[] mResults =
                new LocationData[LocationState.values().length];
        LocationError mError = null;

        /**
         * The CE query is shared through the proxy and created in requestResult, so this returns
         * null before the first request for this config.
         */
        CELocationQuery getCEQuery() {
            return mProxy.mCELocationQueries[mLocationConfig.ordinal()];
        }

        CurrentLocationQuery getCurrentLocationQuery() {
            return mProxy.mCurrentLocationQuery;
        }

        /**
         * Receives CE query output. A null list means the query failed, and the CE error is
         * recorded on CONFIRMED, LEARNED and RELEARNED. An empty list clears those three slots,
         * and a non-empty list stores each item under its own state.
         */
        AsyncRunner.ResultHandler<List<LocationData>> mOnCELocation =
                new ResultHandler<List<LocationData>>() {
            @Override
            public void onResult(List<LocationData> data) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "CE Locations :", data);
                }
                LocationState[] states = LocationState.values();
                if (data == null || data.isEmpty()) {
                    LocationError error = getCEQuery().getError();
                    for (int i=0; i < states.length; i++) {
                        switch (states[i]) {
                            case CONFIRMED: case LEARNED: case RELEARNED:
                                // Report the query error, or clear the result if nothing was found
                                if (data == null) {
                                    setError(states[i], error);
                                } else {
                                    setResult(states[i], null);
                                }
                                break;
                            case NONE: case CURRENT:
                                // Handled elsewhere
                                break;
                        }
                    }
                    return;
                }

                for (LocationData d : data) {
                    setResult(d.state, d);
                }
                if (mResults[LocationState.LEARNED.ordinal()] != null
                        && mResults[LocationState.CONFIRMED.ordinal()] != null) {
                    // If we have both Learned and Confirmed, send Relearned with Learned
                    // details and state
                    mResults[LocationState.LEARNED.ordinal()].state = LocationState.RELEARNED;
                    // By this point the LEARNED slot object itself carries state RELEARNED, and
                    // setResult copies it into the RELEARNED slot, so both slots report RELEARNED.
                    setResult(LocationState.RELEARNED,
                            mResults[LocationState.LEARNED.ordinal()]);
                }
            }
        };

        /**
         * Routes a location into the NONE slot. setResult skips the extra NONE notify for NONE
         * itself, so only the NONE dispatcher is woken.
         */
        LocationListener mOnCurrentLocationForCE = new LocationListener() {
            @Override
            public void onResult(LocationData data) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "mOnCurrentLocationForCE onResult location=", data);
                }
                if (data == null) {
                    setResult(LocationState.NONE, null);
                } else {
                    setResult(LocationState.NONE, data);
                }
            }
        };

        /**
         * Converts a Play services fix into a CURRENT LocationData that holds only latitude and
         * longitude. A null fix, as posted on client errors, clears the CURRENT slot instead.
         */
        AsyncRunner.ResultHandler<Location> mOnCurrentLocation =
                new ResultHandler<Location>() {
            @Override
            public void onResult(Location location) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "mOnCurrentLocation onResult location=", location);
                }
                if (location == null) {
                    setResult(LocationState.CURRENT, null);
                } else {
                    LocationData data = new LocationData(mLocationConfig, LocationState.CURRENT);
                    data.latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    setResult(LocationState.CURRENT, data);
                }
            }
        };

        public LocationError getError() {
            return mError;
        }

        public boolean hasResult() {
            return mError != null;
        }

        /**
         * True while the dispatcher of any state still has a listener; cancelLocationRequest
         * relies on this to decide whether to quit the runner.
         */
        public boolean hasRequests() {
            for (int i=0; i < mHandlers.length; i++) {
                if (mHandlers[i] != null && mHandlers[i].hasRequests()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Copies data into the slot rather than storing the reference, after first setting
         * data.state on the caller's object; null data clears the slot instead. The dispatcher of
         * this state is told, and so is the NONE dispatcher for any state other than NONE.
         */
        public void setResult(LocationState state, LocationData data) {
            int idx = state.ordinal();
            if (data == null) {
                clearResult(state);
            } else {
                data.state = state;
                if (mResults[idx] == null) {
                    mResults[idx] = new LocationData(mLocationConfig, state);
                }
                mResults[idx].set(data);
                if (mHandlers[idx] != null) {
                    mHandlers[idx].onResult(state);
                }

                // Also notify the handler for requests of any state
                if (state != LocationState.NONE
                        && mHandlers[LocationState.NONE.ordinal()] != null) {
                    mHandlers[LocationState.NONE.ordinal()].onResult(state);
                }
            }
        }

        /**
         * Leaves an emptied slot that carries only lastError, so getError on a dispatcher serving
         * that slot returns the error. Only this state's dispatcher is told, not the NONE
         * dispatcher.
         */
        void setError(LocationState state, LocationError error) {
            int idx = state.ordinal();
            if (mResults[idx] == null) {
                mResults[idx] = new LocationData(mLocationConfig, state);
            } else {
                mResults[idx].reset();
                mResults[idx].state = state;
            }
            mResults[idx].lastError = error;
            if (mHandlers[idx] != null) {
                mHandlers[idx].onResult(state);
            }
        }

        /**
         * Nulls the slot, including CURRENT's initial placeholder, and tells the same dispatchers
         * as setResult. Those dispatchers then post null to listeners that were being shown this
         * state.
         */
        public void clearResult(LocationState state) {
            int idx = state.ordinal();
            mResults[idx] = null;
            if (mHandlers[idx] != null) {
                mHandlers[idx].onResult(state);
            }

            // Also notify the handler for requests of any state
            if (state != LocationState.NONE
                    && mHandlers[LocationState.NONE.ordinal()] != null) {
                mHandlers[LocationState.NONE.ordinal()].onResult(state);
            }
        }

        public void clearAllResults() {
            // Starts at CURRENT's ordinal, so any state ordered before CURRENT keeps its slot.
            for (int i=LocationState.CURRENT.ordinal(); i < LocationState.values().length; i++) {
                clearResult(LocationState.values()[i]);
            }
        }

        /**
         * A null state means any state and maps to NONE. The method returns early only when an
         * already existing dispatcher posted a cached result, so a newly made dispatcher always
         * leads to a fetch. Otherwise it starts work and returns true.
         */
        public boolean requestResult(LocationState state, LocationListener listener) {
            if (state == null) {
                state = LocationState.NONE;
            }
            if(mHandlers[state.ordinal()] == null) {
                mHandlers[state.ordinal()] = new LocationQueryDispatcher(state, this);
                mHandlers[state.ordinal()].requestResult(listener);
            } else if (mHandlers[state.ordinal()].requestResult(listener)) {
                return true;
            }

            boolean result = true;
            if (mProxy.mCELocationQueries[mLocationConfig.ordinal()] == null) {
                mProxy.mCELocationQueries[mLocationConfig.ordinal()] = new CELocationQuery(
                        mContext, mLocationConfig);
            }
            // CE states need only the CE query and CURRENT needs only the device fix; NONE needs
            // both and gets them through the fall-through.
            switch (state) {
                case CONFIRMED: case LEARNED: case RELEARNED:
                    mProxy.mCELocationQueries[mLocationConfig.ordinal()].requestResult(mOnCELocation);
                    break;
                case NONE:
                    // Start CE Query
                    mProxy.mCELocationQueries[mLocationConfig.ordinal()].requestResult(mOnCELocation);
                    // Fall through to request location
                case CURRENT:
                    mProxy.mCurrentLocationQuery.requestResult(mOnCurrentLocation);
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * Stops at the first dispatcher, in ordinal order, that held the listener, so a listener
         * registered for two states needs two calls.
         */
        public boolean cancelRequest(LocationListener listener) {
            for (int i=0; i < mHandlers.length; i++) {
                if (mHandlers[i] != null && mHandlers[i].cancelRequest(listener)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Keeps the stored results but makes each dispatcher report no result, so later requests
         * refetch.
         */
        public void invalidate() {
            for (int i=0; i < mHandlers.length; i++) {
                if (mHandlers[i] != null) {
                    mHandlers[i].invalidate();
                }
            }
        }

        /**
         * Resets the stored data objects in place and drops every dispatcher together with its
         * callbacks.
         */
        public void dispose() {
            int len = LocationState.values().length;
            for (int i=0; i < len; i++) {
                if (mResults[i] != null) {
                    mResults[i].reset();
                }
                if (mHandlers[i] != null) {
                    mHandlers[i].dispose();
                    mHandlers[i] = null;
                }
            }
        }
    }

    /**
     * Runs the CE address lookup for one config as a ResultTask built with the shared runner. It
     * records whether the lookup failed, and mOnCELocation reads that record when it receives
     * null.
     */
    public static class CELocationQuery extends
                ResultTask<LocationConfig, List<LocationData>> {
        LocationError mError;
        Context mContext;

        public CELocationQuery(Context context, LocationConfig config) {
            super("CELocationQuery", getRunner(), config);
            mContext = context;
        }

        public LocationError getError() {
            return mError;
        }

        public boolean hasRequests() {
            return mHandler != null && mHandler.hasRequests();
        }

        @Override
        public List<LocationData> execute(LocationConfig config) {
            List<LocationData> result = LocationContextEventUtils.queryCEAddresses(mContext, config);
            if (result == null) {
                mError = LocationError.CE_QUERY;
            } else {
                mError = LocationError.SUCCESS;
            }
            return result;
        }
    }

    /**
     * One fetcher of the device position shared by all configs. It connects a Play services
     * LocationClient on demand, then takes the last known fix if fresh or waits for one update. It
     * then disconnects and passes the fix to MultiDispatcher.onResult.
     */
    public static class CurrentLocationQuery
            extends MultiDispatcher<Location>
            implements com.google.android.gms.location.LocationListener,
                    GooglePlayServicesClient.ConnectionCallbacks,
                    GooglePlayServicesClient.OnConnectionFailedListener {
        /**
         * Intervals are in milliseconds in the LocationRequest API. Updates are removed after the
         * first non-null fix.
         */
        static final LocationRequest LOCATION_REQUEST = LocationRequest.create()
                .setInterval(5)
                .setFastestInterval(16)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        Context mContext;
        LocationClient mLocationClient;
        LocationError mError;

        public CurrentLocationQuery(Context context) {
            mLocationClient = null;
            mError = null;
            mContext = context;
        }

        public LocationError getError() {
            return mError;
        }

        @Override
        public boolean hasResult() {
            return super.hasResult() && !isLocationExpired(mResult);
        }

        @Override
        public boolean requestResult(ResultHandler<Location> handler) {
            if (super.requestResult(handler)) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "CurrentLocationQuery: requestResult posted previous result:",
                            mResult);
                }
            } else {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "CurrentLocationQuery: requestResult starting new query for handler:", handler);
                }

                if (!LocationUtils.isLocationServicesAvailable(mContext)) {
                    postError(LocationError.PLAY_SERVICES_INIT);
                    return true;
                }
                if (mLocationClient == null) {
                    mLocationClient = new LocationClient(mContext, this, this);
                }
                if (!mLocationClient.isConnected()) {
                    if (!mLocationClient.isConnecting()) {
                        mLocationClient.connect();
                        if (Logger.DEVELOPMENT) {
                            Logger.d(TAG, "CurrentLocationQuery connect");
                        }
                    }
                } else {
                    mLocationClient.requestLocationUpdates(LOCATION_REQUEST, this);
                }
            }
            return true;
        }

        // GooglePlayServicesClient.ConnectionCallbacks
        @Override
        public void onConnected(Bundle bundle) {
            Location l = mLocationClient.getLastLocation();
            if (l == null || isLocationExpired(l)) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "CurrentLocationQuery: requesting location");
                }
                mLocationClient.requestLocationUpdates(LOCATION_REQUEST, this);
            } else {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "CurrentLocationQuery: onConnected received location as: ", l);
                }
                mLocationClient.removeLocationUpdates(this);
                mLocationClient.disconnect();
                postResult(l);
            }
        }

        /**
         * Fresh means 0 to 5000 ms old. A fix 3000 ms old passes, while one 6000 ms old or one
         * timestamped ahead of the clock (a negative diff) counts as expired.
         */
        boolean isLocationExpired(Location l) {
            long diff = System.currentTimeMillis() - l.getTime();
            return diff < 0L || diff > 5000L;
        }

        // LocationListener
        @Override
        public void onLocationChanged(Location location) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "CurrentLocationQuery: onLocationChanged received location=", location);
            }
            if (location != null) {
                if (mLocationClient != null && mLocationClient.isConnected()) {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "CurrentLocationQuery: Remove location updates and disconnect");
                    }
                    mLocationClient.removeLocationUpdates(this);
                    mLocationClient.disconnect();
                }
                postResult(location);
            }
        }

        // GooglePlayServicesClient.OnConnectionFailedListener
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "CurrentLocationQuery: onConnectionFailed: ", connectionResult);
            }
            postError(LocationError.LOCATION_CLIENT_CONNECT);
        }

        @Override
        public void onDisconnected() {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "CurrentLocationQuery: onDisconnected");
            }
        }

        /**
         * mError is set before onResult, so the outcome is already in place when dispatch reaches
         * the handlers.
         */
        void postResult(Location location) {
            mError = LocationError.SUCCESS;
            onResult(location);
        }

        void postError(LocationError error) {
            mError = error;
            onResult(null);
        }
    }

    /**
     * Asks for the LEARNED state only. The two entry points below ask for any state (null) and for
     * the current device fix.
     */
    @SuppressWarnings("unchecked")
    public boolean requestLearnedLocationUpdates(LocationConfig config,
            LocationListener listener) {
        return requestLocation(config, LocationState.LEARNED, listener);
    }

    @SuppressWarnings("unchecked")
    public boolean requestAnyLocationUpdates(LocationConfig config,
            LocationListener listener) {
        return requestLocation(config, null, listener);
    }

    @SuppressWarnings("unchecked")
    public boolean requestCurrentLocation(LocationConfig config,
            LocationListener listener) {
        return requestLocation(config,
                LocationState.CURRENT, listener);
    }

    /**
     * Creates the config's LocationQuery on first use and returns that query's requestResult
     * result.
     */
    boolean requestLocation(LocationConfig config, LocationState state,
            LocationListener listener) {
        int idx = config.ordinal();
        if(mLocationQueries[idx] == null) {
            mLocationQueries[idx] = new LocationQuery(mContext, config);
        }
        return mLocationQueries[idx].requestResult(state, listener);
    }

    @SuppressWarnings("unchecked")
    public boolean cancelLocationRequest(LocationConfig config,
            LocationListener listener) {
        boolean result = false;
        int idx = config.ordinal();
        if(mLocationQueries[idx] != null) {
            if (mLocationQueries[idx].cancelRequest(listener)) {
                result = true;
                if (!hasAnyRequests()) {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG,
                                "cancelLocationRequest STOPPING Runner Thread on last request cancelled");
                    }
                    // The queries of all configs are checked before the shared runner from
                    // getRunner() quits.
                    LocationClientProxy.getRunner().quit();
                }
            }
        }
        return result;
    }

    /**
     * Looks only at dispatcher listeners, not at handlers waiting on the CE or current-location
     * queries.
     */
    private boolean hasAnyRequests() {
        for (LocationQuery q : mLocationQueries) {
            if (q != null && q.hasRequests()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects a prior request for this config to have created both its LocationQuery and its
     * CELocationQuery. After telling the CE utils, it drops the LEARNED and RELEARNED results,
     * which notifies their listeners, and invalidates the CE query.
     */
    public void declineLocation(com.motorola.assist.location.LocationObjects.LocationConfig config) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "declineLocation: ", config);
        }
        LocationContextEventUtils.declineLocation(mContext, config.config);
        int idx = config.ordinal();
        mLocationQueries[idx].clearResult(LocationState.LEARNED);
        mLocationQueries[idx].clearResult(LocationState.RELEARNED);
        mCELocationQueries[idx].invalidate();
    }

    /**
     * Has the same precondition as declineLocation. A location equal to the stored CONFIRMED one
     * is ignored, so nothing is saved or posted twice. Otherwise the location is saved through the
     * CE utils and stored as CONFIRMED, LEARNED is cleared, and the CE query is invalidated.
     */
    public void setLocationData(
            com.motorola.assist.location.LocationObjects.LocationData location) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "setLocationData: ", location);
        }
        int idx = location.config.ordinal();
        if (mLocationQueries[idx].mResults[LocationState.CONFIRMED.ordinal()] != null
                && mLocationQueries[idx].mResults[LocationState.CONFIRMED.ordinal()]
                        .equals(location)) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "setLocationData ignoring exact same location");
            }
        } else {
            LocationContextEventUtils.setLocation(mContext, location);
            location.state = LocationState.CONFIRMED;
            mLocationQueries[idx].setResult(LocationState.CONFIRMED, location);
            mLocationQueries[idx].clearResult(LocationState.LEARNED);
            mCELocationQueries[idx].invalidate();
        }
    }

    public void removeLocationData(
            com.motorola.assist.location.LocationObjects.LocationConfig config) {
        removeLocationData(config, true);
    }

    /**
     * Clears the local results of every config without asking the CE utils to remove anything.
     */
    public void removeAllLocationData() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "removeAllLocationData");
        }
        LocationConfig configs[] = LocationConfig.values();
        for (int i=0; i < configs.length; i++) {
            removeLocationData(configs[i], false);
        }
    }

    /**
     * Configs never requested have null entries and are skipped. informCE controls only the
     * removal through the CE utils, and clearAllResults notifies any dispatchers.
     */
    private void removeLocationData(
            com.motorola.assist.location.LocationObjects.LocationConfig config,
            boolean informCE) {
        if (informCE) {
            LocationContextEventUtils.removeLocation(mContext, config.config);
        }
        int idx = config.ordinal();
        if (mLocationQueries[idx] != null) {
            mLocationQueries[idx].clearAllResults();
        }
        if (mCELocationQueries[idx] != null) {
            mCELocationQueries[idx].invalidate();
        }
    }
}
