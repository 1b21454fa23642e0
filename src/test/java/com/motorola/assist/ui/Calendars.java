package com.motorola.assist.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The calendar content a test registers (Robolectric has no calendar provider): calendars, event
 * instances and attendees in an in-memory database, answering the app's queries with their
 * selections; an instances query (instances/when/begin/end) is limited to its window.
 */
public class Calendars extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";

    private SQLiteOpenHelper mHelper;

    /** Registers the provider for the calendar authority and returns it. */
    public static Calendars register() {
        return Robolectric.setupContentProvider(Calendars.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT,"
                        + " calendar_displayName TEXT, visible INTEGER, calendar_access_level INTEGER)");
                db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, begin INTEGER, end INTEGER,"
                        + " event_id INTEGER, calendar_id INTEGER, title TEXT, selfAttendeeStatus INTEGER,"
                        + " isOrganizer INTEGER, deleted INTEGER, eventStatus INTEGER, availability INTEGER,"
                        + " allDay INTEGER)");
                db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER,"
                        + " attendeeRelationship INTEGER, attendeeStatus INTEGER, attendeeEmail TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** An owned, visible calendar; returns its id. */
    public long addCalendar(String name, String account) {
        ContentValues values = new ContentValues();
        values.put("calendar_displayName", name);
        values.put("account_name", account);
        values.put("visible", 1);
        values.put("calendar_access_level", 700);
        return mHelper.getWritableDatabase().insert("calendars", null, values);
    }

    /** A busy event the user accepted, in a calendar, from begin to end (ms). */
    public void addAcceptedEvent(long calendarId, String title, long begin, long end) {
        ContentValues values = new ContentValues();
        values.put("begin", begin);
        values.put("end", end);
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("selfAttendeeStatus", 1);
        values.put("isOrganizer", 0);
        values.put("deleted", 0);
        values.put("availability", 0);
        values.put("allDay", 0);
        long id = mHelper.getWritableDatabase().insert("instances", null, values);
        values = new ContentValues();
        values.put("event_id", id);
        mHelper.getWritableDatabase().update("instances", values, "_id=?", new String[] {String.valueOf(id)});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = path.get(0);
        if ("instances".equals(table)) {
            String window = "begin < " + Long.parseLong(path.get(3)) + " AND end > " + Long.parseLong(path.get(2));
            selection = TextUtils.isEmpty(selection) ? window : "(" + selection + ") AND " + window;
        }
        return mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
