package com.motorola.context;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the context engine app (package com.motorola.context), which can't be had here: its
 * provider (authority com.motorola.context.provider) and the engine's state behind it, kept in an
 * in-memory SQLite database.
 * <ul>
 * <li>context_list: the publishers and configs this stand-in serves (InVehicle: gps 1.0 and
 * gpsbt 2.0; location: the home and work geofences).</li>
 * <li>feedback_types: the feedback types its request receiver acts on.</li>
 * <li>com.motorola.context.publisher.location: the location rows, one per geofence config; the
 * selection is a config name. set_location upserts (source USER_SET), remove_location deletes,
 * user_declined deletes a learned row.</li>
 * <li>driving_devices: the car Bluetooth devices (the selection is SQL); dissociate_bt marks one
 * unchecked by the user.</li>
 * </ul>
 * Subscriptions and cancels come through {@link ContextEngineRequestReceiver}; a subscribe is
 * answered on the consumer action the request names. A run sets up what the engine would learn
 * (a car device, a learned location), reports a context, clears the engine's data or restarts
 * the engine through the small API at the bottom.
 */
public class ContextEngineProvider extends ContentProvider {
    public static final String AUTHORITY = "com.motorola.context.provider";
    public static final String PERMISSION = "com.motorola.context.permission.CONTEXT";

    public static final String PUBLISHER_DRIVE = "com.motorola.context.publisher.InVehicle";
    public static final String PUBLISHER_LOCATION = "com.motorola.context.publisher.location";

    /** The engine version this stand-in announces when it starts. */
    static final String VERSION = "2.0";

    static final String EXTRA = "com.motorola.context.engine.intent.extra.";

    /** The configs served per publisher: the rows of context_list. */
    private static final String[][] SERVED = {
        { PUBLISHER_DRIVE, "VehicleConfig=gps;Version=1.0" },
        { PUBLISHER_DRIVE, "VehicleConfig=gpsbt;Version=2.0" },
        { PUBLISHER_LOCATION, "Geofence=Home;Version=1.0" },
        { PUBLISHER_LOCATION, "Geofence=Work;Version=1.0" },
    };

    /** The feedback handled per publisher: the rows of feedback_types (see onFeedback). */
    private static final String[][] FEEDBACK = {
        { PUBLISHER_LOCATION, "set_location" },
        { PUBLISHER_LOCATION, "remove_location" },
        { PUBLISHER_LOCATION, "user_declined" },
        { PUBLISHER_LOCATION, "user_cancelled" },
        { PUBLISHER_DRIVE, "dissociate_bt" },
    };

    private static final int USER_SET_CONTEXT_UNCHECKED = 3;
    private static final int BOND_BONDED = 12;

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE context_list (_id INTEGER PRIMARY KEY, publisher TEXT, config TEXT)");
                db.execSQL("CREATE TABLE feedback_types (_id INTEGER PRIMARY KEY, publisher TEXT, feedback TEXT)");
                db.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY, config TEXT UNIQUE, address TEXT,"
                        + " latitude REAL, longitude REAL, source TEXT, radius REAL, loitering_delay INTEGER)");
                db.execSQL("CREATE TABLE driving_devices (_ID INTEGER PRIMARY KEY, mac TEXT, name TEXT,"
                        + " user_set_context INTEGER, usage_context INTEGER, feedback_context INTEGER,"
                        + " bond_state INTEGER)");
                db.execSQL("CREATE TABLE subscriptions (_id INTEGER PRIMARY KEY, publisher TEXT, config TEXT,"
                        + " request_id TEXT, consumer TEXT, consumer_package TEXT)");
                db.execSQL("CREATE TABLE states (publisher TEXT, config TEXT, state TEXT,"
                        + " PRIMARY KEY (publisher, config))");
                for (String[] row : SERVED) {
                    db.execSQL("INSERT INTO context_list (publisher, config) VALUES (?, ?)", row);
                }
                for (String[] row : FEEDBACK) {
                    db.execSQL("INSERT INTO feedback_types (publisher, feedback) VALUES (?, ?)", row);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String path = uri.getLastPathSegment();
        if ("context_list".equals(path) || "feedback_types".equals(path) || "driving_devices".equals(path)) {
            return copy(db.query(path, projection, selection, selectionArgs, null, null, sortOrder));
        }
        if (PUBLISHER_LOCATION.equals(path)) {
            // The selection names a config, or is empty for every geofence.
            if (selection == null || selection.isEmpty()) {
                return copy(db.query("location", projection, null, null, null, null, sortOrder));
            }
            return copy(db.query("location", projection, "config=?", new String[] { selection }, null, null,
                    sortOrder));
        }
        return null;
    }

    /**
     * The rows as a cursor from another app's process reads: its column lookup ignores case (the
     * app reads driving_devices' _ID as _id too).
     */
    private static Cursor copy(Cursor cursor) {
        try {
            MatrixCursor copy = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
            while (cursor.moveToNext()) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row[i] = null;
                            break;
                        default:
                            row[i] = cursor.getString(i);
                    }
                }
                copy.addRow(row);
            }
            return copy;
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    // ---- Requests (from ContextEngineRequestReceiver) ----

    void onSubscribe(String publisher, String config, String requestId, String consumer, String consumerPackage) {
        boolean served = publisher != null && isServed(publisher);
        if (served) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            db.delete("subscriptions", "publisher=? AND config=? AND request_id=? AND consumer_package=?",
                    new String[] { publisher, nonNull(config), nonNull(requestId), nonNull(consumerPackage) });
            ContentValues values = new ContentValues();
            values.put("publisher", publisher);
            values.put("config", nonNull(config));
            values.put("request_id", nonNull(requestId));
            values.put("consumer", consumer);
            values.put("consumer_package", nonNull(consumerPackage));
            db.insert("subscriptions", null, values);
        }
        if (consumer == null || consumerPackage == null) {
            return;
        }
        // The answer goes to the consumer action the request named.
        Intent response = new Intent(consumer);
        response.setPackage(consumerPackage);
        response.putExtra(EXTRA + "EVENT", "subscribe_response");
        response.putExtra(EXTRA + "RESPONSE_ID", requestId);
        response.putExtra(EXTRA + "STATUS", served ? "success" : "failure");
        response.putExtra(EXTRA + "CONFIG", config);
        String state = served ? getState(publisher, config) : null;
        if (served && PUBLISHER_LOCATION.equals(publisher)) {
            response.putExtra(EXTRA + "STATE", "DWELL".equals(state) || "ENTER".equals(state) ? "IN" : "OUT");
        } else if (state != null) {
            response.putExtra(EXTRA + "STATE", state);
        }
        getContext().sendBroadcast(response);
    }

    void onCancel(String publisher, String config, String consumerPackage) {
        if (publisher == null) {
            return;
        }
        mHelper.getWritableDatabase().delete("subscriptions",
                "publisher=? AND config=? AND consumer_package=?",
                new String[] { publisher, nonNull(config), nonNull(consumerPackage) });
    }

    void onFeedback(String publisher, Map<String, String> feedback) {
        String type = feedback.get("type");
        if (publisher == null || type == null || !isHandled(publisher, type)) {
            return;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String config = feedback.get("config");
        if ("set_location".equals(type)) {
            ContentValues values = new ContentValues();
            values.put("config", config);
            values.put("address", feedback.get("address"));
            values.put("latitude", Double.parseDouble(feedback.get("latitude")));
            values.put("longitude", Double.parseDouble(feedback.get("longitude")));
            values.put("radius", Float.parseFloat(feedback.get("radius")));
            values.put("source", "USER_SET");
            String delay = feedback.get("loitering_delay");
            values.put("loitering_delay", delay == null ? 0 : Long.parseLong(delay));
            db.insertWithOnConflict("location", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else if ("remove_location".equals(type)) {
            db.delete("location", "config=?", new String[] { nonNull(config) });
        } else if ("user_declined".equals(type)) {
            db.delete("location", "config=? AND source='LEARNED'", new String[] { nonNull(config) });
        } else if ("user_cancelled".equals(type)) {
            // The user ended the mode at this place: the engine no longer counts it as a stay.
            setState(publisher, config, "CANCELLED");
        } else if ("dissociate_bt".equals(type)) {
            ContentValues values = new ContentValues();
            values.put("user_set_context", USER_SET_CONTEXT_UNCHECKED);
            db.update("driving_devices", values, "_ID=?", new String[] { nonNull(feedback.get("did")) });
        }
    }

    private boolean isServed(String publisher) {
        Cursor c = mHelper.getReadableDatabase().query("context_list", null, "publisher=?",
                new String[] { publisher }, null, null, null);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    private boolean isHandled(String publisher, String type) {
        Cursor c = mHelper.getReadableDatabase().query("feedback_types", null, "publisher=? AND feedback=?",
                new String[] { publisher, type }, null, null, null);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /** The state last reported for a config, or for the whole publisher. */
    private String getState(String publisher, String config) {
        Cursor c = mHelper.getReadableDatabase().query("states", new String[] { "state" },
                "publisher=? AND config IN (?, '')", new String[] { publisher, nonNull(config) }, null, null,
                "config DESC");
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void setState(String publisher, String config, String state) {
        ContentValues values = new ContentValues();
        values.put("publisher", publisher);
        values.put("config", nonNull(config));
        values.put("state", state);
        mHelper.getWritableDatabase().insertWithOnConflict("states", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    // ---- What a run sets up or reports, as the engine would ----

    /** The engine stand-in registered for the authority, as the app's resolver reaches it. */
    public static ContextEngineProvider get(Context context) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
        try {
            return (ContextEngineProvider) client.getLocalContentProvider();
        } finally {
            client.close();
        }
    }

    /** A paired Bluetooth device the engine has taken for a car; returns its id. */
    public long addDrivingDevice(String mac, String name) {
        ContentValues values = new ContentValues();
        values.put("mac", mac);
        values.put("name", name);
        values.put("user_set_context", 0);
        values.put("usage_context", 0);
        values.put("feedback_context", 0);
        values.put("bond_state", BOND_BONDED);
        return mHelper.getWritableDatabase().insert("driving_devices", null, values);
    }

    /** A place the engine has learned for a geofence config. */
    public void addLearnedLocation(String config, String address, double latitude, double longitude, float radius) {
        ContentValues values = new ContentValues();
        values.put("config", config);
        values.put("address", address);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("radius", radius);
        values.put("source", "LEARNED");
        mHelper.getWritableDatabase().insertWithOnConflict("location", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The configs subscribed for a publisher, one per subscription. */
    public List<String> getSubscribedConfigs(String publisher) {
        List<String> configs = new ArrayList<String>();
        Cursor c = mHelper.getReadableDatabase().query("subscriptions", new String[] { "config" },
                "publisher=?", new String[] { publisher }, null, null, "_id");
        try {
            while (c.moveToNext()) {
                configs.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return configs;
    }

    /**
     * The engine restarts: it has forgotten every subscription, and announces that it is up again
     * (INIT_COMPLETE with its version) for its clients to subscribe anew.
     */
    public void restart() {
        mHelper.getWritableDatabase().delete("subscriptions", null, null);
        Intent ready = new Intent("com.motorola.context.engine.INIT_COMPLETE");
        ready.putExtra("version", VERSION);
        getContext().sendBroadcast(ready);
    }

    /**
     * The user clears the engine's data in its settings: the places and car devices it knows are
     * gone, and it tells its clients (CLEAR_DATA).
     */
    public void clearData() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.delete("location", null, null);
        db.delete("driving_devices", null, null);
        db.delete("states", null, null);
        getContext().sendBroadcast(new Intent("com.motorola.context.CLEAR_DATA"));
    }

    /**
     * A new state of a publisher (config null: for every config, as InVehicle / None) or of one
     * config (a geofence), with an optional source: recorded, then sent in a CONTEXT_CHANGE to each
     * matching subscriber, keyed by the config it subscribed with.
     */
    public void reportState(String publisher, String config, String state, String source) {
        setState(publisher, config, state);
        Cursor c = mHelper.getReadableDatabase().query("subscriptions",
                new String[] { "config", "consumer_package" }, "publisher=?", new String[] { publisher },
                null, null, "_id");
        try {
            while (c.moveToNext()) {
                String subscribed = c.getString(0);
                if (config != null && !config.equals(subscribed)) {
                    continue;
                }
                HashMap<String, String> states = new HashMap<String, String>();
                states.put(subscribed, state);
                if (source != null) {
                    states.put("Source", source);
                }
                Intent change = new Intent("com.motorola.context.CONTEXT_CHANGE");
                change.setPackage(c.getString(1));
                change.putExtra("com.motorola.context.states", states);
                getContext().sendBroadcast(change);
            }
        } finally {
            c.close();
        }
    }
}
