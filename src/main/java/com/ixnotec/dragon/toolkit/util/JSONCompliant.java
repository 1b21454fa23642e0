package com.ixnotec.dragon.toolkit.util;

import org.json.JSONObject;

/**
 * An object that can describe itself as JSON.
 */
public interface JSONCompliant {
    JSONObject toJSON();
}
