/*
 * Brings one provider table in line with a JSON array. It reads the rows already stored, walks the
 * array item by item collecting insert, update and delete operations, then applies them together
 * in one applyBatch call. Subclasses supply how to parse an item, build a model from a cursor,
 * derive its key, choose the table URI and key selection, and decide whether a newer item should
 * overwrite a stored one. Stored rows whose keys never appear in the array are deleted. Expected
 * and actual result counts are compared afterwards, and a mismatch is only logged.
 */
package com.motorola.assist.engine.loader;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;

import com.motorola.assist.provider.AbstractModel;
import com.motorola.contextaware.common.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to load data from JSON file into the database
 */

abstract class AbstractJsonHelper {

    private static final String TAG = "AbstractJsonHelper";

    protected final Context mContext;

    protected AbstractJsonHelper(Context context) {
        mContext = context;
    }

    /**
     * The reader must be positioned at the start of an array, and that array is fully consumed on
     * a normal return. Parse errors from the reader propagate as IOException before anything is
     * written. A failure while applying the batch is caught and logged, so callers never see it.
     */
    protected void loadData(JsonReader reader) throws IOException {
        // Current rows keyed by their key. Entries are removed as matching JSON items are seen, so
        // whatever remains after the loop is the set to delete.
        Map<String, AbstractModel> existingItems = getExistingModels();

        ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
        int expInsert = 0;
        int expUpdate = 0;
        int expDelete = 0;

        reader.beginArray();
        while (reader.hasNext()) {
            AbstractModel model = loadSingleItem(reader);
            // A null model means the subclass skipped the item, such as an action whose filter did
            // not match. Its stored row, if any, stays in the map and is therefore deleted.
            if (model == null) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Skipped item");
                }
                continue;
            }

            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Loaded: ", model);
            }


            String key = getKey(model);
            // Without a key the item can be neither matched nor written, so it is dropped.
            if (TextUtils.isEmpty(key)) {
                Logger.e(TAG, "Missing key in json for: ", model);
                continue;
            }

            AbstractModel oldModel = existingItems.get(key);
            if (oldModel != null) {
                // A matched key is removed from the map whether or not it is updated, so an
                // unchanged row is kept rather than deleted.
                if (shouldUpdateExisting(oldModel, model)) {
                    cpos.add(toUpdateOp(model));
                    expUpdate++;
                } else {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Not updating existing model with key: ", key);
                    }
                }
                existingItems.remove(key);
            } else {
                // A key repeated within the array is already gone from the map on its second
                // appearance, so it produces a second insert.
                cpos.add(toInsertOp(model));
                expInsert++;
                existingItems.remove(key);
            }
        }
        reader.endArray();

        // Whatever is left was not in the json and gets deleted
        if (!existingItems.isEmpty()) {
            Set<String> keysToDelete = existingItems.keySet();
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Keys to delete: ", keysToDelete);
            }
            for (String key : keysToDelete) {
                cpos.add(toDeleteOp(key));
                expDelete++;
            }
        }

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Loaded items, expected inserts: ", expInsert, ", updates: ", expUpdate, ", deletes: ", expDelete);
        }
        int actualInsert = 0;
        int actualDeleteOrUpdate = 0;
        try {
            // All operations go to the provider authority in one batch. An update or delete that
            // does not affect exactly one row makes the batch throw, and that lands in the catch
            // below.
            ContentProviderResult[] results = mContext.getContentResolver().applyBatch("com.motorola.assist.provider", cpos);
            if (results != null) {
                for (int i = 0; i < results.length; i++) {
                    ContentProviderResult result = results[i];
                    if (result == null) {
                        continue;
                    }
                    // Inserts return a URI while updates and deletes return an affected-row count,
                    // which is how results are split. For example, 2 inserts, 1 update and 3
                    // deletes should give actualInsert 2 and actualDeleteOrUpdate 4.
                    if (result.uri != null) {
                        actualInsert++;
                    } else {
                        actualDeleteOrUpdate += result.count;
                    }
                }
            }
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Loaded items inserted: ", actualInsert, ", updated/deleted: " , actualDeleteOrUpdate);
            }
            if ((actualInsert != expInsert) || (actualDeleteOrUpdate != (expUpdate + expDelete))) {
                Logger.e(TAG, "Expected inserts: ", expInsert, ", actual: ", actualInsert, "; Expected updates/deletes: ", (expUpdate + expDelete), ", actual: ", actualDeleteOrUpdate);
            }
        } catch (Exception e) {
            Logger.e(TAG, e, "Error writing loaded items to provider");
        }
    }

    protected abstract boolean shouldUpdateExisting(AbstractModel oldItem, AbstractModel newItem);

    protected abstract String[] getQueryProjection();

    protected abstract AbstractModel toModel(Cursor cursor);

    protected abstract String getKey(AbstractModel model);

    protected abstract AbstractModel loadSingleItem(JsonReader reader) throws IOException;

    protected abstract Uri getBaseUri();

    protected abstract String getKeySelection();

    protected ContentProviderOperation toInsertOp(AbstractModel model) {
        ContentValues values = new ContentValues();
        model.fillContentValues(values);
        return ContentProviderOperation.newInsert(getBaseUri())
                .withValues(values)
                .build();
    }

    protected ContentProviderOperation toUpdateOp(AbstractModel model) {
        ContentValues values = new ContentValues();
        model.fillContentValues(values);
        // Values are filled from the JSON model first, then the subclass hook can strip columns
        // whose stored value must be kept.
        sanitizeUpdateValues(values);

        return ContentProviderOperation.newUpdate(getBaseUri())
                .withValues(values)
                .withSelection(getKeySelection(), new String[] { getKey(model) })
                .withExpectedCount(1)
                .build();
    }

    protected ContentProviderOperation toDeleteOp(String key) {
        return ContentProviderOperation.newDelete(getBaseUri())
                .withSelection(getKeySelection(), new String[] { key })
                .withExpectedCount(1)
                .build();
    }

    protected void sanitizeUpdateValues(ContentValues values) {
        // No op
        // Subclasses may override this to sanitize object-specific values
    }


    /**
     * Returns an empty map when the query gives no cursor, which makes every JSON item an insert.
     * If two rows share a key, the later one in cursor order wins. The cursor is closed even if
     * toModel throws.
     */
    private Map<String, AbstractModel> getExistingModels() {
        Cursor c = mContext.getContentResolver().query(getBaseUri(), getQueryProjection(), null, null, null);
        if (c == null) {
            return Collections.emptyMap();
        }
        try {
            Map<String, AbstractModel> ret = new HashMap<String, AbstractModel>();
            while (c.moveToNext()) {
                AbstractModel model = toModel(c);
                if (model == null) {
                    continue;
                }
                String key = getKey(model);
                ret.put(key, model);
            }
            return ret;
        } finally {
            c.close();
        }
    }
}
