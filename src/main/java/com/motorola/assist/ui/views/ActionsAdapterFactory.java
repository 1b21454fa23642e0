package com.motorola.assist.ui.views;

import android.content.Context;

import com.motorola.contextaware.common.util.Logger;

/**
 * Chooses the adapter for a mode. The literal keys must match the view model KEY constants.
 */
public class ActionsAdapterFactory {

    private static final String DRIVE_MODE_KEY = "driving";

    private static final String MEETING_MODE_KEY = "meeting";

    private static final String SLEEP_MODE_KEY = "sleep";

    private static final String HOME_MODE_KEY = "home";

    private static final String WORK_MODE_KEY = "work";

    private static final String TAG = "ActionsAdapterFactory";

    private ActionsAdapterFactory() {
    }

    public static final ActionsAdapter create(Context context, String modeKey) {
        ActionsAdapter adapter = null;
        // Driving and work get the GPS-off adapter, which also receives the mode key; home gets
        // its subclass, which guards the unlock action with a device lock; meeting and sleep use
        // the base adapter.
        if (DRIVE_MODE_KEY.equals(modeKey) || WORK_MODE_KEY.equals(modeKey)) {
            adapter = new GpsOffActionsAdapter(context, modeKey);
        } else if (MEETING_MODE_KEY.equals(modeKey) || SLEEP_MODE_KEY.equals(modeKey)) {
            adapter = new ActionsAdapter(context);
        } else if (HOME_MODE_KEY.equals(modeKey)) {
            adapter = new HomeActionsAdapter(context, modeKey);
        } else {
            // Unknown mode, should never reach this state.
            Logger.e(TAG, "Unknown mode: ", modeKey);
        }

        // Null for null or unknown keys, so callers must check.
        return adapter;
    }
}
