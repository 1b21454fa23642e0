package com.motorola.assist;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts, call-log and SMS content (Robolectric has none of these providers), in one
 * in-memory database, and its SMS service. Contacts with a number, a given name and a starred
 * flag, answered through the phone lookup and as a contact's name row under contacts/ID/data; no
 * contact has a photo. Calls with number, type and date, answered through the call log's number
 * filter with the app's selection. Messages (authority "sms") in one table with the box as their
 * type: received ones in the inbox, the app's in "sent"; selections run as given, inside the box
 * the URI names. Numbers match as the platform matches them (PhoneNumberUtils.compare). Other
 * queries find nothing.
 */
public class PhoneContent extends ContentProvider {
    private static final int INBOX = 1;
    private static final int SENT = 2;

    private SQLiteOpenHelper mHelper;

    /**
     * Registers the contacts, the call log and the SMS content for this run, one database, and
     * the phone's SMS service with nothing sent yet.
     */
    public static PhoneContent install() {
        PhoneContent content = Robolectric.setupContentProvider(PhoneContent.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneContent.class, CallLog.AUTHORITY).mHelper = content.mHelper;
        Robolectric.setupContentProvider(PhoneContent.class, "sms").mHelper = content.mHelper;
        ShadowServiceManager.addBinderService("isms", ISms.class, new SmsService());
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        return content;
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                        + " given_name TEXT, photo_id INTEGER DEFAULT 0, photo_thumb_uri TEXT, starred INTEGER,"
                        + " number TEXT)");
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER)");
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                        + " address TEXT, date INTEGER, body TEXT, read INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** A contact with one phone number, starred (a favourite) or not; returns its id. */
    public long addContact(String name, String givenName, String number, boolean starred) {
        ContentValues values = new ContentValues();
        values.put("lookup", name.toLowerCase());
        values.put("display_name", name);
        values.put("given_name", givenName);
        values.put("starred", starred ? 1 : 0);
        values.put("number", number);
        return mHelper.getWritableDatabase().insert("contacts", null, values);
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
        try (Cursor c = mHelper.getReadableDatabase().query("sms", null, "type=" + SENT, null, null, null, "_id")) {
            while (c.moveToNext()) {
                sent.add(c.getString(c.getColumnIndexOrThrow("address")) + ": "
                        + c.getString(c.getColumnIndexOrThrow("body")));
            }
        }
        return sent;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        if ("sms".equals(uri.getAuthority())) {
            // As the platform's store, newest first unless asked otherwise.
            return mHelper.getReadableDatabase().query("sms", projection, where(uri, selection), selectionArgs,
                    null, null, sortOrder == null ? "date DESC" : sortOrder);
        }
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority()) && "contacts".equals(path.get(0))
                && path.size() == 3 && "data".equals(path.get(2))) {
            return nameRows(path.get(1), selectionArgs);
        }
        Cursor rows;
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority()) && "phone_lookup".equals(path.get(0))) {
            rows = mHelper.getReadableDatabase().query("contacts", null, null, null, null, null, null);
        } else if (CallLog.AUTHORITY.equals(uri.getAuthority()) && path.contains("filter")) {
            rows = mHelper.getReadableDatabase().query("calls", null, selection, selectionArgs, null, null, sortOrder);
        } else {
            return null;
        }
        // The rows whose number matches the one looked up, with the columns asked for.
        String number = uri.getLastPathSegment();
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

    /** A contact's name row (its given name), when the name rows are asked for. */
    private Cursor nameRows(String contactId, String[] selectionArgs) {
        MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Data.MIMETYPE, StructuredName.GIVEN_NAME });
        if (selectionArgs == null || selectionArgs[0].equals(StructuredName.CONTENT_ITEM_TYPE)) {
            try (Cursor c = mHelper.getReadableDatabase().query("contacts", new String[] { "given_name" }, "_id=?",
                    new String[] { contactId }, null, null, null)) {
                if (c.moveToFirst()) {
                    cursor.addRow(new Object[] { StructuredName.CONTENT_ITEM_TYPE, c.getString(0) });
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!"sms".equals(uri.getAuthority())) {
            throw new UnsupportedOperationException(uri.toString());
        }
        ContentValues row = new ContentValues(values);
        row.put("type", box(uri));
        if (!row.containsKey("date")) {
            row.put("date", System.currentTimeMillis());
        }
        return Uri.withAppendedPath(uri, String.valueOf(mHelper.getWritableDatabase().insert("sms", null, row)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!"sms".equals(uri.getAuthority())) {
            throw new UnsupportedOperationException(uri.toString());
        }
        return mHelper.getWritableDatabase().update("sms", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!"sms".equals(uri.getAuthority())) {
            throw new UnsupportedOperationException(uri.toString());
        }
        return mHelper.getWritableDatabase().delete("sms", where(uri, selection), selectionArgs);
    }

    private static int box(Uri uri) {
        return "sent".equals(uri.getPathSegments().get(0)) ? SENT : INBOX;
    }

    private static String where(Uri uri, String selection) {
        String box = "type=" + box(uri);
        return selection == null ? box : box + " AND (" + selection + ")";
    }

    /** The phone's SMS service: the SMS manager asks it for the subscription to send from. */
    private static final class SmsService extends ISms.Default {
        private final Binder mBinder = new Binder();

        @Override
        public IBinder asBinder() {
            return mBinder;
        }
    }
}
