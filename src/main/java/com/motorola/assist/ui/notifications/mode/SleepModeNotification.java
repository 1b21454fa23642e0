/*
 * Supplies the sleep mode's title, icon, deactivate label and key; the factory matches KEY against
 * the incoming mode key and gives it the activity id it shares with driving and meeting, so each
 * replaces the others.
 */
package com.motorola.assist.ui.notifications.mode;

import android.content.Context;

import com.motorola.hanashi.R;

public class SleepModeNotification extends AbstractModeNotification {

    static final String KEY = "sleep";

    protected SleepModeNotification(Context context) {
        super(context);
    }

    @Override
    String getKey() {
        return KEY;
    }

    @Override
    String getContentTitle() {
        return mContext.getString(R.string.title_sleeping);
    }

    @Override
    int getSmallIcon() {
        return R.drawable.ic_notification_sleeping;
    }

    @Override
    String getModeDeactivateText() {
        return mContext.getString(R.string.mode_deactivate_sleeping);
    }

}
