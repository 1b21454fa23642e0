/*
 * Defines the What's New alert that AlertManager posts after an app update when the device
 * supports it and the welcome-card preference is false. It uses the assist icon, the same summary
 * as collapsed and expanded text, and no action button. Its tap target is the default MainActivity
 * intent, typed alert/whats_new.
 */
package com.motorola.assist.ui.notifications.alert;

import android.content.Context;

import com.motorola.hanashi.R;

public class WhatsNewAlert extends AbstractAlert {

    static final String KEY = "whats_new";

    protected WhatsNewAlert(Context context) {
        super(context);
    }

    @Override
    String getKey() {
        return KEY;
    }

    @Override
    String getClassSimpleName() {
        return WhatsNewAlert.class.getSimpleName();
    }

    @Override
    String getContentTitle() {
        return mContext.getString(R.string.notification_whats_new_title);
    }

    @Override
    String getContentText() {
        return mContext.getString(R.string.notification_whats_new_summary);
    }

    @Override
    String getBigText() {
        return mContext.getString(R.string.notification_whats_new_summary);
    }

    @Override
    int getSmallIcon() {
        return R.drawable.ic_notification_assist;
    }

    @Override
    boolean hasAction() {
        return false;
    }
}
