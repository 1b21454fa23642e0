/*
 * Parses category objects carrying key, priority, version and status into CategoryModel instances.
 * It also supplies the category table's URI, projection and key selection to the shared loader.
 * Unlike actions, every parsed category is returned and there is no device filter. No update
 * values are stripped either, so a newer version also overwrites the stored status.
 */
package com.motorola.assist.engine.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.JsonReader;

import com.motorola.assist.provider.AbstractModel;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.CategoryModel;
import com.motorola.contextaware.common.util.Logger;

import java.io.IOException;

class CategoryJsonHelper extends AbstractJsonHelper {

    private static final String TAG = "CategoryJsonHelper";
    private static final String sCategoryKeySelection = "key= ?";

    protected CategoryJsonHelper(Context context) {
        super(context);
    }

    static final CategoryJsonHelper newInstance(Context context) {
        return new CategoryJsonHelper(context);
    }

    @Override
    protected AbstractModel loadSingleItem(JsonReader reader) throws IOException {
        reader.beginObject();

        CategoryModel model = new CategoryModel();

        while (reader.hasNext()) {
            String key = reader.nextName();
            if (CategoryKeys.KEY.equals(key)) {
                model.setKey(reader.nextString());
                continue;
            }
            if (CategoryKeys.PRIORITY.equals(key)) {
                model.setPriority(reader.nextInt());
                continue;
            }
            if (CategoryKeys.VERSION.equals(key)) {
                model.setVersion(reader.nextInt());
                continue;
            }
            if (CategoryKeys.STATUS.equals(key)) {
                model.setStatus(reader.nextInt());
                continue;
            }

            Logger.w(TAG, "Unknown category key: ", key);
            reader.skipValue();
        }

        reader.endObject();

        return model;
    }

    @Override
    protected String getKeySelection() {
        return sCategoryKeySelection;
    }

    @Override
    protected boolean shouldUpdateExisting(AbstractModel oldItem, AbstractModel newItem) {
        int oldVersion = ((CategoryModel) oldItem).getVersion();
        int newVersion = ((CategoryModel) newItem).getVersion();
        return (newVersion > oldVersion);
    }

    @Override
    protected String[] getQueryProjection() {
        return CategoryModel.PROJECTION;
    }

    @Override
    protected AbstractModel toModel(Cursor cursor) {
        return new CategoryModel(cursor);
    }

    @Override
    protected String getKey(AbstractModel model) {
        return ((CategoryModel)model).getKey();
    }

    @Override
    protected Uri getBaseUri() {
        return AssistContract.Category.CONTENT_URI;
    }

    private interface CategoryKeys {
        String KEY = "key";
        String PRIORITY = "priority";
        String VERSION = "version";
        String STATUS = "status";
    }
}
