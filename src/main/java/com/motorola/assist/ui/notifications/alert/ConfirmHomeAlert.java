/*
 * Defines the confirm-home alert posted when the context engine asks to confirm the home geofence.
 * It uses the home title and icon and the same summary as collapsed and expanded text. It has no
 * action button and keeps the default MainActivity tap target.
 */
package com.motorola.assist.ui.notifications.alert;

import android.content.Context;

import com.motorola.hanashi.R;

public class ConfirmHomeAlert extends AbstractAlert {

    static final String KEY = "confirm_home";

    protected ConfirmHomeAlert(Context context) {
        super(context);
    }

    @Override
    String getKey() {
        return KEY;
    }

    @Override
    String getClassSimpleName() {
        return ConfirmHomeAlert.class.getSimpleName();
    }

    @Override
    String getContentTitle() {
        return mContext.getString(R.string.title_home);
    }

    @Override
    String getContentText() {
        return mContext.getString(R.string.notification_confirm_home_summary);
    }

    @Override
    String getBigText() {
        return mContext.getString(R.string.notification_confirm_home_summary);
    }

    @Override
    int getSmallIcon() {
        return R.drawable.ic_notification_home;
    }

    @Override
    boolean hasAction() {
        return false;
    }
}
