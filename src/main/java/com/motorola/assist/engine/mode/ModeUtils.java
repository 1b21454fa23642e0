/*
 * Converts between mode keys and MIME types of the form context/<key>, so context/driving maps to
 * driving and back. Null or empty input, or a type lacking the prefix, yields null.
 */
package com.motorola.assist.engine.mode;

import android.text.TextUtils;

public class ModeUtils {
    private static final String TAG = "ModeUtils";

    private ModeUtils() {
    }

    public static final String getModeKeyFromMimeType(String modeMimeType) {
        String modeKey = null;
        if (!TextUtils.isEmpty(modeMimeType) && modeMimeType.startsWith("context/")) {
            modeKey = modeMimeType.substring("context/".length());
        }
        return modeKey;
    }

    public static final String getMimeTypeFromModeKey(String modeKey) {
        String modeMimeType = null;
        if (!TextUtils.isEmpty(modeKey)) {
            modeMimeType = "context/" + modeKey;
        }
        return modeMimeType;
    }
}
