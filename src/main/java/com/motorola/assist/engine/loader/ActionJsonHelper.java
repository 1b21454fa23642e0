/*
 * Parses action objects from the JSON array into ActionModel instances. It also gives the shared
 * loader the action table's URI, projection, key selection and update rule. A stored action is
 * rewritten only when the JSON version is higher, and a column named status is dropped from
 * updates so the stored status survives, while new rows still take their status from the JSON. An
 * object whose config_filter does not match this device is read through but returned as null, so
 * it is not written.
 */
package com.motorola.assist.engine.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.JsonReader;

import com.motorola.assist.provider.AbstractModel;
import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.AssistContract;
import com.motorola.contextaware.common.util.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Helper class to load data from JSON file into the Action database
 */

public class ActionJsonHelper extends AbstractJsonHelper {

    private static final String TAG = "ActionJsonHelper";
    /**
     * Selection used by update and delete operations, with the key bound as its single argument.
     */
    private static final String sActionKeySelection = "key= ?";

    protected ActionJsonHelper(Context context) {
        super(context);
    }

    static final ActionJsonHelper newInstance(Context context) {
        return new ActionJsonHelper(context);
    }

    @Override
    protected ActionModel loadSingleItem(JsonReader reader) throws IOException {
        reader.beginObject();

        ActionModel model = new ActionModel();
        boolean process = true;

        while (reader.hasNext()) {
            // Once a filter has rejected the item, the remaining entries are skipped without being
            // read into the model.
            if (!process) {
                reader.skipValue();
                continue;
            }
            String key = reader.nextName();

            if ("config_filter".equals(key)) {
                // The name passed is config_filter itself, so the factory returns the composite
                // ConfigFilter, which evaluates the nested object of device filters.
                FilterHelper.Filter configFilter = FilterHelper.FilterFactory.create(key);
                if (configFilter == null) {
                    process = false;
                } else {
                    // The filter consumes the whole filter value from the reader whether it
                    // accepts or not, so parsing can carry on with the next name.
                    process = configFilter.accept(mContext, reader);
                }
                if (!process) {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Filter: ", key, " did not match");
                    }
                }
                continue;
            }
            if (ActionKeys.KEY.equals(key)) {
                model.setKey(reader.nextString());
                continue;
            }
            if (ActionKeys.TYPE.equals(key)) {
                model.setType(reader.nextString());
                continue;
            }
            if (ActionKeys.STATUS.equals(key)) {
                model.setStatus(reader.nextInt());
                continue;
            }
            if (ActionKeys.MODE_KEY.equals(key)) {
                model.setModeKey(reader.nextString());
                continue;
            }
            if (ActionKeys.PRIORITY.equals(key)) {
                model.setPriority(reader.nextInt());
                continue;
            }
            if (ActionKeys.START_INTENT.equals(key)) {
                model.setStartIntent(reader.nextString());
                continue;
            }
            if (ActionKeys.STOP_INTENT.equals(key)) {
                model.setStopIntent(reader.nextString());
                continue;
            }
            if (ActionKeys.CONFIG_INTENT.equals(key)) {
                model.setConfigIntent(reader.nextString());
                continue;
            }
            if (ActionKeys.RESET_INTENT.equals(key)) {
                model.setResetIntent(reader.nextString());
                continue;
            }
            if (ActionKeys.MUTEX_ACTION.equals(key)) {
                model.setMutexAction(reader.nextBoolean());
                continue;
            }
            if (ActionKeys.RESOURCE_LIST.equals(key)) {
                // The JSON array of resources is read into a list, then flattened into the single
                // string the model stores.
                List<String> items = JsonLoaderUtils.readList(reader);
                String commaSeparated = JsonLoaderUtils.getString(items);
                model.setResourceList(commaSeparated);
                continue;
            }
            if (ActionKeys.DISPLAY_NAME_RES.equals(key)) {
                model.setDisplayNameResource(reader.nextString());
                continue;
            }
            if (ActionKeys.DISPLAY_DESC_RES.equals(key)) {
                model.setDisplayDescriptionResource(reader.nextString());
                continue;
            }
            if (ActionKeys.VERSION.equals(key)) {
                model.setVersion(reader.nextInt());
                continue;
            }
            if (ActionKeys.PACKAGE_NAME.equals(key)) {
                model.setPackageName(reader.nextString());
                continue;
            }
            Logger.w(TAG, "Unknown action key: ", key);
            reader.skipValue();
        }

        reader.endObject();

        // A rejected item yields null, which the base loader treats as a skipped item.
        return process ? model : null;
    }

    @Override
    protected String getKeySelection() {
        return sActionKeySelection;
    }

    @Override
    protected boolean shouldUpdateExisting(AbstractModel oldItem, AbstractModel newItem) {
        int oldVersion = ((ActionModel) oldItem).getVersion();
        int newVersion = ((ActionModel) newItem).getVersion();
        return (newVersion > oldVersion);
    }

    @Override
    protected String[] getQueryProjection() {
        return ActionModel.PROJECTION;
    }

    @Override
    protected AbstractModel toModel(Cursor cursor) {
        return new ActionModel(cursor);
    }

    @Override
    protected String getKey(AbstractModel model) {
        return ((ActionModel)model).getKey();
    }

    @Override
    protected Uri getBaseUri() {
        return AssistContract.Action.CONTENT_URI;
    }

    @Override
    protected void sanitizeUpdateValues(ContentValues values) {
        if (values.containsKey("status")) {
            values.remove("status");
        }
    }

    private interface ActionKeys {
        String KEY = "key";
        String TYPE = "type";
        String STATUS = "status";
        String MODE_KEY = "mode_key";
        String PRIORITY = "priority";
        String START_INTENT = "start_intent";
        String STOP_INTENT = "stop_intent";
        String CONFIG_INTENT = "config_intent";
        String RESET_INTENT = "reset_intent";
        String MUTEX_ACTION = "mutex_action";
        String RESOURCE_LIST = "resource_list";
        String DISPLAY_NAME_RES = "display_name_res";
        String DISPLAY_DESC_RES = "display_desc_res";
        String VERSION = "version";
        String PACKAGE_NAME = "package_name";
    }
}
