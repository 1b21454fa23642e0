package com.motorola.assist.actions;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The calendar content a run needs (Robolectric has no calendar provider): calendars, events and
 * their attendees in an in-memory database, and the instances view of the events in a time window,
 * answered with the selections the app passes. A change is told as the calendar provider tells it.
 */
public class CalendarContent extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    /** Registers the calendar content for this run. */
    public static CalendarContent install() {
        return Robolectric.setupContentProvider(CalendarContent.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT,"
                        + " calendar_displayName TEXT, visible INTEGER, calendar_access_level INTEGER)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                        + " dtstart INTEGER, dtend INTEGER, allDay INTEGER, deleted INTEGER, eventStatus INTEGER,"
                        + " availability INTEGER, selfAttendeeStatus INTEGER, isOrganizer INTEGER)");
                db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER,"
                        + " attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeStatus INTEGER)");
                db.execSQL("CREATE VIEW instances AS SELECT _id, _id AS event_id, calendar_id, title,"
                        + " dtstart AS begin, dtend AS end, allDay, deleted, eventStatus, availability,"
                        + " selfAttendeeStatus, isOrganizer FROM events");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * A meeting from a minute ago to an hour from now in the user's own calendar (busy, accepted);
     * the calendar tells of the change. Returns the meeting's id.
     */
    public long meetingNow() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(db, "calendars") == 0) {
            ContentValues calendar = new ContentValues();
            calendar.put("account_name", "me@example.com");
            calendar.put("calendar_displayName", "Work");
            calendar.put("visible", 1);
            calendar.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
            db.insert("calendars", null, calendar);
        }
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("calendar_id", 1);
        values.put("title", "Review");
        values.put("dtstart", now - 60000L);
        values.put("dtend", now + 3600000L);
        values.put("allDay", 0);
        values.put("deleted", 0);
        values.put("availability", CalendarContract.Events.AVAILABILITY_BUSY);
        values.put("selfAttendeeStatus", CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        values.put("isOrganizer", 0);
        long id = db.insert("events", null, values);
        changed();
        return id;
    }

    /** The user ends a meeting early: its end moves to now, and the calendar tells of the change. */
    public void endMeeting(long id) {
        ContentValues values = new ContentValues();
        values.put("dtend", System.currentTimeMillis() - 1);
        mHelper.getWritableDatabase().update("events", values, "_id=?", new String[] { Long.toString(id) });
        changed();
    }

    /** The calendar provider's broadcast that its content changed. */
    private void changed() {
        ActionRun.broadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String table = segments.get(0);
        List<String> args = new ArrayList<String>();
        String where = selection;
        if ("instances".equals(table)) {
            // instances/when/<begin>/<end>: the instances that overlap the window.
            where = "begin < ? AND end > ?" + (selection == null ? "" : " AND (" + selection + ")");
            args.add(segments.get(3));
            args.add(segments.get(2));
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return mHelper.getReadableDatabase().query(table, projection, where, args.toArray(new String[0]),
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(uri.toString());
    }
}
