/*
 * Holds one categories row in memory and reads it back through a ContentResolver. The cursor
 * constructor fills the fields from the row, while each setter updates its field and also records
 * the new value in mContentValues, so only the columns that were set are collected for a write.
 * The static lookups query the provider, build a model from the first row or return null, and
 * always close the cursor.
 */
package com.motorola.assist.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

public class CategoryModel extends AbstractModel {

    /**
     * These names must match what the cursor constructor reads, so the get queries request exactly
     * this list.
     */
    public static final String[] PROJECTION = {
            "_id",
            "key",
            "priority",
            "version",
            "status"
    };

    private String mKey;
    private int mPriority;
    private int mVersion;
    private int mStatus;

    /**
     * The fields keep Java defaults: a null key and zero for the int values.
     */
    public CategoryModel() {
    }

    /**
     * Reads whatever row the cursor is positioned on, and throws IllegalArgumentException if a
     * column is missing. This constructor does not add the values it reads to mContentValues.
     */
    public CategoryModel(Cursor cursor) {
        super(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        mKey = cursor.getString(cursor.getColumnIndexOrThrow("key"));
        mPriority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
        mVersion = cursor.getInt(cursor.getColumnIndexOrThrow("version"));
        mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
        
        // Recording the value keeps the pending changes in step with the field. Setting the same
        // key twice leaves only the last value.
        mContentValues.put("key", mKey);
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
        
        mContentValues.put("priority", mPriority);
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
        
        mContentValues.put("version", mVersion);
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
        
        mContentValues.put("status", mStatus);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" +
                "id=" + mId +
                ", key=" + mKey +
                ", priority=" + mPriority +
                ", version=" + mVersion +
                ", status=" + mStatus +
                "]";
    }

    @Override
    protected Uri getBaseUri() {
        return AssistContract.Category.CONTENT_URI;
    }

    public final static CategoryModel get(ContentResolver cr, long id) {
        return get(cr, ContentUris.withAppendedId(AssistContract.Category.CONTENT_URI, id));
    }

    public final static CategoryModel get(ContentResolver cr, Uri uri) {
        return get(cr, uri, null, null);
    }
    
    /**
     * Returns the first row whose key matches. No sort order is given, so if several rows share a
     * key, which one comes back depends on the database.
     */
    public final static CategoryModel get(ContentResolver cr, String key) {
        return get(cr, AssistContract.Category.CONTENT_URI,
                "key =?", new String[] {key});
    }

    /**
     * The keys come back in ascending _id order, with duplicates collapsed. The set is empty when
     * there are no rows or the cursor is null.
     */
    public final static Set<String> getKeys(ContentResolver cr) {
        return getKeys(cr, null, null);
    }
    
    private final static Set<String> getKeys(ContentResolver cr, String selection,
            String[] selectionArgs) {

        Set<String> keys = new LinkedHashSet<>();
        Cursor cursor = cr.query(AssistContract.Category.CONTENT_URI,
                new String[] { "key" },
                selection, selectionArgs, "_id ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    keys.add(cursor.getString(cursor
                    .getColumnIndexOrThrow("key")));
                }
            } finally {
                cursor.close();
            }
        }
        return keys;
    }

    /**
     * Only the first row is used. The finally block closes the cursor even when the model is
     * returned from inside the try.
     */
    private final static CategoryModel get(ContentResolver cr, Uri uri,
            String selection, String[] selectionArgs) {

        Cursor cursor = cr.query(uri, PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return new CategoryModel(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }
}
