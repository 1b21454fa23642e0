/*
 * Reads mode entries from JSON into ModeModel objects and supplies the mode-table pieces that the
 * parent loader's overridden hooks ask for: the key selection, query projection, cursor-to-model
 * conversion, model key and content URI. Whether a stored row is replaced by a JSON entry is
 * decided by comparing versions.
 */
package com.motorola.assist.engine.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.JsonReader;

import com.motorola.assist.provider.AbstractModel;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.ModeModel;
import com.motorola.contextaware.common.util.Logger;

import java.io.IOException;

public class ModeJsonHelper extends AbstractJsonHelper {
    private static final String TAG = "ModeJsonHelper";

    /**
     * Selection with one placeholder, matched against a mode's key string.
     */
    private static final String sModeKeySelection = "key= ?";

    protected ModeJsonHelper(Context context) {
        super(context);
    }

    static final ModeJsonHelper newInstance(Context context) {
        return new ModeJsonHelper(context);
    }

    @Override
    protected ModeModel loadSingleItem(JsonReader reader) throws IOException {
        // The reader must be positioned at the start of an object. Names may arrive in any order,
        // and fields absent from the JSON keep whatever a new ModeModel holds.
        reader.beginObject();
        ModeModel mode = new ModeModel();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (ModeKeys.KEY.equals(key)) {
                mode.setKey(reader.nextString());
            } else if (ModeKeys.CATEGORY.equals(key)) {
                mode.setCategoryKey(reader.nextString());
            } else if (ModeKeys.PRIORITY.equals(key)) {
                mode.setPriority(reader.nextInt());
            } else if (ModeKeys.VERSION.equals(key)) {
                mode.setVersion(reader.nextInt());
            } else if (ModeKeys.STATUS.equals(key)) {
                mode.setStatus(reader.nextInt());
            } else if (ModeKeys.TOKEN.equals(key)) {
                mode.setToken(reader.nextString());
            } else if (ModeKeys.START_TIME.equals(key)) {
                mode.setStartTime(reader.nextLong());
            } else {
                Logger.w(TAG, "Unknown mode key: ", key);
                reader.skipValue();
            }
        }
        reader.endObject();
        return mode;
    }

    @Override
    protected String getKeySelection() {
        return sModeKeySelection;
    }

    @Override
    protected boolean shouldUpdateExisting(AbstractModel existingModel, AbstractModel fromJsonModel) {
        // Both models must be ModeModel instances or the casts throw. Only a strictly newer JSON
        // version wins: stored 3 against JSON 3 returns false, and against JSON 4 returns true.
        int existingModelVersion = ((ModeModel) existingModel).getVersion();
        int fromJsonModelVersion = ((ModeModel) fromJsonModel).getVersion();
        return fromJsonModelVersion > existingModelVersion;
    }

    @Override
    protected String[] getQueryProjection() {
        return ModeModel.PROJECTION;
    }

    @Override
    protected AbstractModel toModel(Cursor c) {
        return new ModeModel(c);
    }

    @Override
    protected String getKey(AbstractModel model) {
        return ((ModeModel) model).getKey();
    }

    @Override
    protected Uri getBaseUri() {
        return AssistContract.Mode.CONTENT_URI;
    }

    private interface ModeKeys {
        String KEY = "key";
        String CATEGORY = "category";
        String PRIORITY = "priority";
        String VERSION = "version";
        String STATUS = "status";
        String TOKEN = "token";
        String START_TIME = "start_time";
    }
}
