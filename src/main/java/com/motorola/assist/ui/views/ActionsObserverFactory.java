/*
 * Picks a DataSetObserver for a mode key: driving and home get their own observers, meeting and
 * sleep share the base ActionsObserver, and any other key is logged and gives null.
 */
package com.motorola.assist.ui.views;

import android.database.DataSetObserver;

import com.motorola.contextaware.common.util.Logger;

public class ActionsObserverFactory {

    private static final String DRIVE_MODE_KEY = "driving";

    private static final String MEETING_MODE_KEY = "meeting";

    private static final String SLEEP_MODE_KEY = "sleep";

    private static final String HOME_MODE_KEY = "home";

    private static final String WORK_MODE_KEY = "work";

    private static final String TAG = "ActionsObserverFactory";

    private ActionsObserverFactory() {
    }

    public static final DataSetObserver create(ActionsListView actionsListView, String modeKey) {
        // Stays null when no branch matches, including for a null key.
        DataSetObserver observer = null;
        if (DRIVE_MODE_KEY.equals(modeKey)) {
            observer = new DriveActionsObserver(actionsListView);
        } else if (MEETING_MODE_KEY.equals(modeKey) || SLEEP_MODE_KEY.equals(modeKey)) {
            observer = new ActionsObserver(actionsListView);
        } else if (HOME_MODE_KEY.equals(modeKey)) {
            observer = new HomeActionsObserver(actionsListView);
        } else {
            // Unknown mode, should never reach this state.
            Logger.e(TAG, "Unknown mode: ", modeKey);
        }
        return observer;
    }
}
