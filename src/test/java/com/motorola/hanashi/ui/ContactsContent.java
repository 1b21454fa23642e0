package com.motorola.hanashi.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts as the tests fill them (authority "com.android.contacts"): a phone lookup
 * by number, and a contact's name row under contacts/ID/data. No contact has a photo.
 */
public class ContactsContent extends ContentProvider {

    private final List<String[]> mContacts = new ArrayList<>();

    /** Adds a contact with one phone number; returns its id. */
    long add(String displayName, String givenName, String number) {
        mContacts.add(new String[] { displayName, givenName, number });
        return mContacts.size();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        if ("phone_lookup".equals(path.get(0))) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < mContacts.size(); i++) {
                if (PhoneNumberUtils.compare(mContacts.get(i)[2], path.get(1))) {
                    cursor.addRow(row(projection, i));
                }
            }
            return cursor;
        }
        if ("contacts".equals(path.get(0)) && path.size() == 3 && "data".equals(path.get(2))) {
            String[] columns = { ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME };
            MatrixCursor cursor = new MatrixCursor(columns);
            int index = Integer.parseInt(path.get(1)) - 1;
            boolean nameRows = selectionArgs == null || selectionArgs[0].equals(
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            if (index >= 0 && index < mContacts.size() && nameRows) {
                cursor.addRow(new Object[] {
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        mContacts.get(index)[1] });
            }
            return cursor;
        }
        return null;
    }

    private Object[] row(String[] projection, int index) {
        Object[] row = new Object[projection.length];
        for (int c = 0; c < projection.length; c++) {
            switch (projection[c]) {
                case ContactsContract.PhoneLookup._ID:
                    row[c] = index + 1;
                    break;
                case ContactsContract.PhoneLookup.DISPLAY_NAME:
                    row[c] = mContacts.get(index)[0];
                    break;
                case ContactsContract.PhoneLookup.NUMBER:
                    row[c] = mContacts.get(index)[2];
                    break;
                default:
                    row[c] = 0;
            }
        }
        return row;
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
