/*
 * Maps a category key to a newly built policy. The activity and location keys each get their own
 * policy built with the given context. Any other key, including null, logs an error and yields
 * null, which callers must check.
 */
package com.motorola.assist.engine.mode;

import android.content.Context;

import com.motorola.assist.engine.mode.activity.ActivityModePolicy;
import com.motorola.assist.engine.mode.location.LocationModePolicy;
import com.motorola.contextaware.common.util.Logger;

public class ModePolicyFactory {
    private static final String TAG = "ModePolicyFactory";

    private ModePolicyFactory() {
    }

    public static final AbstractModePolicy create(Context context, String categoryKey) {
        AbstractModePolicy modePolicy = null;
        if ("activity".equals(categoryKey)) {
            modePolicy = new ActivityModePolicy(context);
        } else if ("location".equals(categoryKey)) {
            modePolicy = new LocationModePolicy(context);
        } else {
            Logger.e(TAG, "Unknown mode category: ", categoryKey);
        }
        return modePolicy;
    }
}
