/*
 * Maps a mode key to its notification object and assigns its id: driving, meeting and sleep get
 * the activity id, and home and work get the location id. Modes in one group post under the same
 * id, so showing one replaces the other, and cancelling the id removes whichever is shown.
 */
package com.motorola.assist.ui.notifications.mode;

import android.content.Context;

public class ModeNotificationFactory {

    private static final String TAG = "ModeNotificationFactory";

    /** Driving, meeting and sleeping modes share a notification: activity notification */
    static final int ACTIVITY_MODE_NOTIFICATION_ID = 100;

    /** Home and work modes share a notification: location notification */
    static final int LOCATION_MODE_NOTIFICATION_ID = 101;

    private ModeNotificationFactory() {
    }

    /**
     * equals is called on each constant, so a null modeKey just fails every test; any unlisted or
     * null key returns null, which showModeNotification logs and onModeChanged skips.
     */
    public static final AbstractModeNotification create(Context context, String modeKey) {
        AbstractModeNotification modeNotification = null;
        if (DriveModeNotification.KEY.equals(modeKey)) {
            modeNotification = new DriveModeNotification(context);
            modeNotification.setNotificationId(ACTIVITY_MODE_NOTIFICATION_ID);
        } else if (MeetingModeNotification.KEY.equals(modeKey)) {
            modeNotification = new MeetingModeNotification(context);
            modeNotification.setNotificationId(ACTIVITY_MODE_NOTIFICATION_ID);
        } else if (SleepModeNotification.KEY.equals(modeKey)) {
            modeNotification = new SleepModeNotification(context);
            modeNotification.setNotificationId(ACTIVITY_MODE_NOTIFICATION_ID);
        } else if (HomeModeNotification.KEY.equals(modeKey)) {
            modeNotification = new HomeModeNotification(context);
            modeNotification.setNotificationId(LOCATION_MODE_NOTIFICATION_ID);
        } else if (WorkModeNotification.KEY.equals(modeKey)) {
            modeNotification = new WorkModeNotification(context);
            modeNotification.setNotificationId(LOCATION_MODE_NOTIFICATION_ID);
        }
        return modeNotification;
    }

}
