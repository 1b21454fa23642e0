/*
 * Holds one row of the Mode content provider table and offers static lookups on it. The Cursor
 * constructor fills every field from a row that carries the PROJECTION columns. Each setter
 * updates its field and also puts the column into mContentValues inherited from AbstractModel, so
 * changes pile up there for the base class. getBaseUri ties the model to
 * AssistContract.Mode.CONTENT_URI. The get overloads query by id, URI or key and build a model
 * from the first row, and getKeys returns every key in _id order.
 */
package com.motorola.assist.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModeModel extends AbstractModel {
    /**
     * These are all the columns the Cursor constructor reads. Because it uses
     * getColumnIndexOrThrow, a cursor missing any of them throws IllegalArgumentException.
     */
    public static final String[] PROJECTION = { "_id", "key", "category_key", "priority",
        "version", "status", "token", "start_time" };
    public static final String EMPTY_TOKEN = "";
    private String mKey;
    private String mCategoryKey;
    private int mPriority;
    private int mVersion;
    private int mStatus;
    private String mToken;
    private long mStartTime;

    /**
     * Fields keep Java defaults (null or 0) and nothing is put into mContentValues until a setter
     * is called.
     */
    public ModeModel() {
    }

    /**
     * Columns are looked up by name, so their order in the cursor does not matter; the row id goes
     * to the superclass.
     */
    public ModeModel(Cursor c) {
        super(c.getLong(c.getColumnIndexOrThrow("_id")));
        mKey = c.getString(c.getColumnIndexOrThrow("key"));
        mCategoryKey = c.getString(c.getColumnIndexOrThrow("category_key"));
        mPriority = c.getInt(c.getColumnIndexOrThrow("priority"));
        mVersion = c.getInt(c.getColumnIndexOrThrow("version"));
        mStatus = c.getInt(c.getColumnIndexOrThrow("status"));
        mToken = c.getString(c.getColumnIndexOrThrow("token"));
        mStartTime = c.getLong(c.getColumnIndexOrThrow("start_time"));
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Every setter follows this pattern; a field changed any other way would not show up in
     * mContentValues.
     */
    public void setKey(String key) {
        mKey = key;
        mContentValues.put("key", mKey);
    }

    public String getCategoryKey() {
        return mCategoryKey;
    }

    public void setCategoryKey(String categoryKey) {
        mCategoryKey = categoryKey;
        mContentValues.put("category_key", mCategoryKey);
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

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
        mContentValues.put("token", mToken);
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
        mContentValues.put("start_time", mStartTime);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "["
            + "id=" + mId
            + ", key=" + mKey
            + ", category=" + mCategoryKey
            + ", priority=" + mPriority
            + ", version=" + mVersion
            + ", status=" + mStatus
            + ", token=" + mToken
            + ", startTime=" + mStartTime
            + "]";
    }

    @Override
    protected Uri getBaseUri() {
        return AssistContract.Mode.CONTENT_URI;
    }

    /**
     * The id becomes the last path segment, so id 7 queries CONTENT_URI/7.
     */
    public static final ModeModel get(ContentResolver cr, long id) {
        return get(cr, ContentUris.withAppendedId(AssistContract.Mode.CONTENT_URI, id));
    }

    public static final ModeModel get(ContentResolver cr, Uri uri) {
        return get(cr, uri, null, null);
    }

    /**
     * If several rows share the key, only the first row the provider returns is used; with no
     * match the result is null.
     */
    public static final ModeModel get(ContentResolver cr, String key) {
        return get(cr, AssistContract.Mode.CONTENT_URI, "key =?", new String[] { key });
    }

    public static final Set<String> getKeys(ContentResolver cr) {
        return getKeys(cr, null, null);
    }

    /**
     * LinkedHashSet keeps the _id ascending order and drops repeated keys. A null cursor gives an
     * empty set, not null.
     */
    private static final Set<String> getKeys(ContentResolver cr, String selection,
            String[] selectionArgs) {
        Set<String> keys = new LinkedHashSet<String>();
        String[] projection = { "key" };
        String order = "_id ASC";
        Cursor c = cr.query(AssistContract.Mode.CONTENT_URI, projection, selection,
                selectionArgs, order);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    keys.add(c.getString(c.getColumnIndexOrThrow("key")));
                }
            } finally {
                c.close();
            }
        }

        return keys;
    }

    /**
     * Returns null when the cursor is null or has no rows. Otherwise only the first row is turned
     * into a model, and the cursor is closed either way.
     */
    private static final ModeModel get(ContentResolver cr, Uri uri, String selection,
            String[] selectionArgs) {
        ModeModel m = null;
        Cursor c = cr.query(uri, PROJECTION, selection, selectionArgs, null);
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    m = new ModeModel(c);
                }
            } finally {
                c.close();
            }
        }

        return m;
    }
}
