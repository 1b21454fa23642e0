package com.motorola.hanashi.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The phone's SMS store as the tests fill it (authority "sms"): received messages in the inbox,
 * the app's sent messages in "sent", one table with the message box as its type. Selections are
 * run as given, inside the box the URI names.
 */
public class SmsContent extends ContentProvider {

    private static final int INBOX = 1;
    private static final int SENT = 2;

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " address TEXT, date INTEGER, body TEXT, read INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // As the platform's store, newest first unless asked otherwise.
        return mDb.query("sms", projection, where(uri, selection), selectionArgs, null, null,
                sortOrder == null ? "date DESC" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("type", box(uri));
        if (!row.containsKey("date")) {
            row.put("date", System.currentTimeMillis());
        }
        return Uri.withAppendedPath(uri, String.valueOf(mDb.insert("sms", null, row)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("sms", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("sms", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int box(Uri uri) {
        return "sent".equals(uri.getPathSegments().get(0)) ? SENT : INBOX;
    }

    private static String where(Uri uri, String selection) {
        String box = "type=" + box(uri);
        return selection == null ? box : box + " AND (" + selection + ")";
    }
}
