/*
 * Base for provider row models that buffer changed columns in a ContentValues and write them
 * through a ContentResolver. Subclass setters fill mContentValues. The save, insert, update and
 * delete methods address rows by getBaseUri plus mId. An id of NOT_SAVED sends save to insert, and
 * a successful insert or single-row update clears the buffer so that later writes send only newer
 * changes.
 */
package com.motorola.assist.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.motorola.contextaware.common.util.Logger;

public abstract class AbstractModel {
    private static final String TAG = "AbstractModel";

    protected static final long NOT_SAVED = -1;

    protected long mId = NOT_SAVED;
    /**
     * Holds only the columns changed since the last successful write.
     */
    protected final ContentValues mContentValues = new ContentValues();

    protected AbstractModel() {
    }

    protected AbstractModel(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public boolean save(ContentResolver resolver) {
        boolean result;
        if (isSaved()) {
            result = doUpdate(resolver);
        } else {
            // A null Uri from the resolver means the insert failed, so save reports false.
            result = (doInsert(resolver) != null);
        }
        return result;
    }

    public Uri insert(ContentResolver resolver) {
        return isSaved() ? null : doInsert(resolver);
    }

    public boolean update(ContentResolver resolver) {
        return isSaved() ? doUpdate(resolver) : false;
    }

    public boolean delete(ContentResolver resolver) {
        boolean result = false;
        if (isSaved()) {
            Uri uri = getRowUri();
            int count = resolver.delete(uri, null, null);
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Delete, uri: ", uri, ", count: ", count);
            }
            // Only exactly one deleted row counts as success; zero returns false quietly, and more
            // than one is logged as an error.
            if (count != 0) {
                if (count == 1) {
                    mContentValues.clear();
                    result = true;
                } else {
                    Logger.e(TAG, "Expected to delete single entry but deleted " + count + " entries");
                }
            }
        }
        return result;
    }

    /**
     * Copies the pending, not yet saved values into {@code contentValues}.
     */
    public void fillContentValues(ContentValues contentValues) {
        if (contentValues != null) {
            contentValues.putAll(mContentValues);
        }
    }

    protected boolean isSaved() {
        return (mId != NOT_SAVED);
    }

    private Uri doInsert(ContentResolver resolver) {
        Uri uri = resolver.insert(getBaseUri(), mContentValues);
        if (uri != null) {
            mContentValues.clear();
            mId = ContentUris.parseId(uri);
        }
        return uri;
    }

    private boolean doUpdate(ContentResolver resolver) {
        boolean result = false;
        Uri uri = getRowUri();
        int count = resolver.update(uri, mContentValues, null, null);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Update, uri: ", uri, ", count: ", count);
        }
        // On zero rows, or more than one, the buffer is kept, so the pending values survive for
        // another attempt.
        if (count != 0) {
            if (count == 1) {
                mContentValues.clear();
                result = true;
            } else {
                Logger.e(TAG, "Expected to update single entry, but updated ", count, " entries");
            }
        }
        return result;
    }

    private Uri getRowUri() {
        return ContentUris.withAppendedId(getBaseUri(), mId);
    }

    protected abstract Uri getBaseUri();
}
