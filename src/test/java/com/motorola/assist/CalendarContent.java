package com.motorola.assist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The device's calendar content (authority com.android.calendar), which Robolectric lacks, as
 * the tests fill it: calendars, single (not recurring) events and their attendees, and the
 * instances of the events that overlap the window a query names
 * (instances/when/&lt;begin&gt;/&lt;end&gt;), with the columns and meanings of CalendarContract.
 * A change made while the app runs is told as the calendar provider tells it.
 */
public class CalendarContent extends ContentProvider {

    private SQLiteOpenHelper mHelper;

    /** Registers the calendar content for this test, as the device's calendar provides it. */
    public static CalendarContent register() {
        return Robolectric.setupContentProvider(CalendarContent.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, account_name TEXT,"
                        + " calendar_displayName TEXT, ownerAccount TEXT, visible INTEGER DEFAULT 1,"
                        + " calendar_access_level INTEGER DEFAULT 700)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                        + " dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0,"
                        + " availability INTEGER DEFAULT 0, eventStatus INTEGER DEFAULT 1,"
                        + " deleted INTEGER DEFAULT 0, organizer TEXT, selfAttendeeStatus INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY, event_id INTEGER,"
                        + " attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeStatus INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** A calendar the given account owns; returns its id. */
    public long addCalendar(String account, String name) {
        ContentValues values = new ContentValues();
        values.put("account_name", account);
        values.put("calendar_displayName", name);
        values.put("ownerAccount", account);
        return mHelper.getWritableDatabase().insert("Calendars", null, values);
    }

    /**
     * An event of a calendar, with the given column values set on top of a busy, confirmed,
     * timed event that the user has not answered. Returns the event's id.
     */
    public long addEvent(long calendarId, long begin, long end, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", "Event");
        values.put("dtstart", begin);
        values.put("dtend", end);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return mHelper.getWritableDatabase().insert("Events", null, values);
    }

    public void addAttendee(long eventId, String email, int relationship, int status) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("attendeeEmail", email);
        values.put("attendeeRelationship", relationship);
        values.put("attendeeStatus", status);
        mHelper.getWritableDatabase().insert("Attendees", null, values);
    }

    /**
     * A meeting from a minute ago to an hour from now in the user's own calendar (busy, accepted);
     * the calendar tells of the change. Returns the meeting's id.
     */
    public long meetingNow() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long calendar = DatabaseUtils.queryNumEntries(db, "Calendars") == 0
                ? addCalendar("me@example.com", "Work") : 1;
        long now = System.currentTimeMillis();
        long id = addEvent(calendar, now - 60000L, now + 3600000L, "title", "Review",
                "selfAttendeeStatus", CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        changed();
        return id;
    }

    /** The user ends a meeting early: its end moves to now, and the calendar tells of the change. */
    public void endMeeting(long id) {
        ContentValues values = new ContentValues();
        values.put("dtend", System.currentTimeMillis() - 1);
        mHelper.getWritableDatabase().update("Events", values, "_id=?", new String[] { Long.toString(id) });
        changed();
    }

    /** The calendar provider's broadcast that its content changed. */
    public void changed() {
        AppHost.deliver(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        if (path.size() == 1 && "calendars".equals(path.get(0))) {
            builder.setTables("Calendars");
        } else if (path.size() == 1 && "attendees".equals(path.get(0))) {
            builder.setTables("Attendees");
        } else if (path.size() == 4 && "instances".equals(path.get(0)) && "when".equals(path.get(1))) {
            // One instance per event, with the calendar's owner deciding who organizes it.
            builder.setTables("(SELECT Events._id AS _id, Events._id AS event_id, dtstart AS begin,"
                    + " dtend AS end, calendar_id, title, allDay, availability, eventStatus, deleted,"
                    + " selfAttendeeStatus, (organizer = ownerAccount) AS isOrganizer"
                    + " FROM Events JOIN Calendars ON Calendars._id = Events.calendar_id)");
            builder.appendWhere("begin < " + Long.parseLong(path.get(3)) + " AND end > "
                    + Long.parseLong(path.get(2)));
        } else {
            return null;
        }
        return builder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The tests fill the calendar: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The tests fill the calendar: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The tests fill the calendar: " + uri);
    }
}
