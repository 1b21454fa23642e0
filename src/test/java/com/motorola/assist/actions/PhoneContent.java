package com.motorola.assist.actions;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts, call-log and SMS content a run needs (Robolectric has none of these providers), in
 * an in-memory database: contacts with a number and a starred flag, answered through the phone
 * lookup; calls with number, type and date, answered through the call log's number filter with
 * the app's selection; messages written to the sent box. Numbers match as the platform matches
 * them (PhoneNumberUtils.compare).
 */
public class PhoneContent extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    /** Registers the contacts, the call log and the SMS content for this run, one database. */
    public static PhoneContent install() {
        PhoneContent content = Robolectric.setupContentProvider(PhoneContent.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneContent.class, CallLog.AUTHORITY).mHelper = content.mHelper;
        Robolectric.setupContentProvider(PhoneContent.class, "sms").mHelper = content.mHelper;
        return content;
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                        + " photo_thumb_uri TEXT, starred INTEGER, number TEXT)");
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER)");
                db.execSQL("CREATE TABLE sent (_id INTEGER PRIMARY KEY, address TEXT, body TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** A contact with one phone number, starred (a favourite) or not. */
    public void addContact(String name, String number, boolean starred) {
        ContentValues values = new ContentValues();
        values.put("lookup", name.toLowerCase());
        values.put("display_name", name);
        values.put("starred", starred ? 1 : 0);
        values.put("number", number);
        mHelper.getWritableDatabase().insert("contacts", null, values);
    }

    /** A call in the log: CallLog.Calls.MISSED_TYPE and the others, at a time. */
    public void addCall(String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("date", date);
        mHelper.getWritableDatabase().insert("calls", null, values);
    }

    /** The messages in the sent box, oldest first, each as "address: body". */
    public List<String> sentMessages() {
        List<String> sent = new ArrayList<String>();
        Cursor c = mHelper.getReadableDatabase().query("sent", null, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                sent.add(c.getString(c.getColumnIndexOrThrow("address")) + ": "
                        + c.getString(c.getColumnIndexOrThrow("body")));
            }
        } finally {
            c.close();
        }
        return sent;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String number = uri.getLastPathSegment();
        Cursor rows;
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority()) && "phone_lookup".equals(uri.getPathSegments().get(0))) {
            rows = mHelper.getReadableDatabase().query("contacts", null, null, null, null, null, null);
        } else if (CallLog.AUTHORITY.equals(uri.getAuthority()) && uri.getPathSegments().contains("filter")) {
            rows = mHelper.getReadableDatabase().query("calls", null, selection, selectionArgs, null, null, sortOrder);
        } else {
            throw new UnsupportedOperationException(uri.toString());
        }
        // The rows whose number matches the one looked up, with the columns asked for.
        String[] columns = projection != null ? projection : rows.getColumnNames();
        MatrixCursor matches = new MatrixCursor(columns);
        try {
            while (rows.moveToNext()) {
                if (PhoneNumberUtils.compare(number, rows.getString(rows.getColumnIndexOrThrow("number")))) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = rows.getString(rows.getColumnIndexOrThrow(columns[i]));
                    }
                    matches.addRow(row);
                }
            }
        } finally {
            rows.close();
        }
        return matches;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("sms".equals(uri.getAuthority()) && "sent".equals(uri.getLastPathSegment())) {
            return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert("sent", null, values));
        }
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
