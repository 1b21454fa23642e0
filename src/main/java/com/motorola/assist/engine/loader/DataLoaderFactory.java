/*
 * Builds data loaders by type name. Only the JSON type is known, and createDefault always asks for
 * it, so it returns a JsonDataLoader.
 */
package com.motorola.assist.engine.loader;

import android.content.Context;

import com.motorola.contextaware.common.util.Logger;

public class DataLoaderFactory {

    private static final String TAG = "DataLoaderFactory";
    private static final String TYPE_JSON = "json";
    private static final String TYPE_DEFAULT = TYPE_JSON;

    public static final DataLoader createDefault(Context context) {
        return createLoader(context, TYPE_DEFAULT);
    }

    /**
     * Any other type is logged and gives null, so callers of this method must handle a null
     * loader.
     */
    private static final DataLoader createLoader(Context context, String type) {
        DataLoader aLoader = null;
        if (TYPE_JSON.equals(type)) {
            aLoader = new JsonDataLoader(context);
        } else {
            Logger.w(TAG, "Unknown loader type: ", type);
        }
        return aLoader;
    }
}
