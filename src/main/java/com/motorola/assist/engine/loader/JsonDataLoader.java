/*
 * Loads the bundled init-data asset into the provider when its version is newer than the one
 * recorded in shared preferences. The top-level object must begin with a version field. If that
 * version is higher, the categories, modes and actions arrays are handed in turn to their helpers.
 * The new version is saved only after the whole object has been read. An exception that escapes
 * parsing is logged and leaves the stored version unchanged, so a later load tries again.
 */
package com.motorola.assist.engine.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;

import com.motorola.assist.ui.preference.Prefs;
import com.motorola.contextaware.common.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonDataLoader extends DataLoader {

    private static final String TAG = "JsonDataLoader";
    private static final String ASSET_FILE_NAME = "assist_init_data.json";
    /**
     * When no version has been stored the lookup returns -1, so any asset version of 0 or more
     * triggers the first load.
     */
    private static final String PREF_KEY_JSON_ACTION_LOADER_VERSION = "json_action_loader_version";
    private static final int UNKNOWN_VERSION = -1;

    private final Context mContext;

    JsonDataLoader(Context context) {
        mContext = context;
    }


    @Override
    public void load() {
        JsonReader jsonReader = null;
        try {
            InputStream is = mContext.getAssets().open(ASSET_FILE_NAME);
            jsonReader = new JsonReader(new InputStreamReader(is));
            jsonReader.beginObject();
            loadJsonContent(jsonReader);
        } catch (Exception e) {
            Logger.e(TAG, e, "Error loading data");
        } finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    Logger.w(TAG, e, " Error closing reader");
                }
            }
        }
    }

    /**
     * If the first name is not version, nothing is loaded and no error is logged.
     */
    private void loadJsonContent(JsonReader reader) throws IOException {
        int loadedVersion = getLoadedVersion();
        boolean hasNext = reader.hasNext();
        if (!hasNext) {
            Logger.w(TAG, "Load failed. Empty json contents");
            return;
        }

        String key = reader.nextName();
        if (LoaderKeys.VERSION.equals(key)) {
            int jsonVersion = reader.nextInt();
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Loaded version: ", loadedVersion, ", json version: ", jsonVersion);
            }
            // Example: a stored 3 with asset version 4 upgrades and then stores 4. An asset
            // version of 3 or lower does nothing, and the rest of the content is left unread.
            if (jsonVersion > loadedVersion) {
                upgrade(reader, loadedVersion, jsonVersion);
                // If upgrade stopped early on an unknown key, the reader still holds that key's
                // value, so endObject throws and the version is not saved.
                reader.endObject();
                // Upgrade complete
                saveLoadedVersion(jsonVersion);
            } else {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Upgrade not needed");
                }
            }
        }
    }

    /**
     * Sections may appear in any order, and each helper consumes its whole array before the next
     * name is read. The two version arguments are only used for logging.
     */
    private void upgrade(JsonReader reader, int currentVersion, int newVersion) throws IOException {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Upgrading from version ", currentVersion, " to ", newVersion);
        }
        while (reader.hasNext()) {
            String arrayName = reader.nextName();
            if (LoaderKeys.CATEGORIES.equals(arrayName)) {
                CategoryJsonHelper.newInstance(mContext).loadData(reader);
            } else if (LoaderKeys.MODES.equals(arrayName)) {
                ModeJsonHelper.newInstance(mContext).loadData(reader);
            } else if (LoaderKeys.ACTIONS.equals(arrayName)) {
                ActionJsonHelper.newInstance(mContext).loadData(reader);
            } else {
                Logger.w(TAG, "Unknown key in json: ", arrayName);
                break;
            }
        }
    }

    private int getLoadedVersion() {
        SharedPreferences prefs = Prefs.getPreferences(mContext);
        return prefs.getInt(PREF_KEY_JSON_ACTION_LOADER_VERSION, UNKNOWN_VERSION);
    }

    private void saveLoadedVersion(int version) {
        SharedPreferences prefs = Prefs.getPreferences(mContext);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        prefs.edit().putInt(PREF_KEY_JSON_ACTION_LOADER_VERSION, version).apply();
    }

    private interface LoaderKeys {
        String VERSION = "version";
        String CATEGORIES = "categories";
        String MODES = "modes";
        String ACTIONS = "actions";
    }
}
