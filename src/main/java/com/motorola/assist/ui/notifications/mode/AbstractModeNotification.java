/*
 * Describes one mode's ongoing notification: subclasses supply the key, title, small icon and
 * deactivate label, while this base supplies the default "active" text, the stop icon and both
 * PendingIntents. The factory sets the id after construction, and the manager reads every getter
 * when it builds the notification.
 */
package com.motorola.assist.ui.notifications.mode;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.hanashi.R;

public abstract class AbstractModeNotification {

    protected Context mContext;
    /**
     * Set by the factory, not the constructor, so it stays 0 until setNotificationId is called.
     */
    protected int mNotificationId;

    protected AbstractModeNotification(Context context) {
        mContext = context;
    }

    int getNotificationId() {
        return mNotificationId;
    }

    void setNotificationId(int id) {
        mNotificationId = id;
    }

    abstract String getKey();

    abstract String getContentTitle();

    String getContentText() {
        return mContext.getString(R.string.active);
    }

    abstract int getSmallIcon();

    int getActionIcon() {
        return R.drawable.ic_stop_activity;
    }

    abstract String getModeDeactivateText();

    PendingIntent getContentPendingIntent() {
        Intent intent = new Intent(mContext, MainActivity.class);

        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_NEW_TASK;
        intent.setFlags(flags);

        // Every mode builds the same MainActivity intent, and request code 0 with
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras.
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pi;
    }

    PendingIntent getModeDeactivateIntent() {
        Intent intent = ModeHelper.getDeactivateModeIntent(mContext, getKey());

        // getKey decides which mode the broadcast deactivates; with request code 0 a matching
        // existing PendingIntent is reused and its extras replaced.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pi;
    }

}
