package com.ixnotec.dragon.toolkit.util.json;

import org.json.JSONArray;

/**
 * The array type that goes with {@link SafeJSONObject}.
 */
public class SafeJSONArray extends JSONArray {

    public SafeJSONArray() {
        super();
    }
}
