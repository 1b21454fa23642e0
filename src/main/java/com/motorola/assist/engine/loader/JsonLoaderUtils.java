package com.motorola.assist.engine.loader;

import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the JSON loaders and filters
 */
class JsonLoaderUtils {

    private static final String SEPARATOR = ",";

    private JsonLoaderUtils() {
        //NO-OP
    }

    /**
     * Reads a JSON array of strings at the reader's position.
     */
    static List<String> readList(JsonReader reader) throws IOException {
        List<String> items = new ArrayList<String>();
        reader.beginArray();
        while (reader.hasNext()) {
            items.add(reader.nextString());
        }
        reader.endArray();
        return items;
    }

    /**
     * Joins the items with commas and no spaces: [wifi, bt] gives "wifi,bt", an empty list "".
     */
    static String getString(List<String> items) {
        return TextUtils.join(SEPARATOR, items);
    }
}
