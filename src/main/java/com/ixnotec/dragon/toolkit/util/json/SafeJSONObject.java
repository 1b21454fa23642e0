package com.ixnotec.dragon.toolkit.util.json;

import com.ixnotec.dragon.toolkit.util.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link JSONObject} whose puts never throw. A value that JSON can't hold (such as a NaN) is
 * logged and left out.
 */
public class SafeJSONObject extends JSONObject {

    /**
     * Puts a value; a null value removes the key.
     */
    public void safePut(String name, Object value) {
        try {
            put(name, value);
        } catch (JSONException e) {
            Logger.error(this, "Unable to put " + name, e);
        }
    }

    /**
     * Puts a value, storing a {@link JSONCompliant} value as its JSON form. A null value leaves
     * the key out, so readers get their default for it.
     */
    public void tryPut(String name, Object value) {
        safePut(name, (value instanceof JSONCompliant) ? ((JSONCompliant) value).toJSON() : value);
    }
}
