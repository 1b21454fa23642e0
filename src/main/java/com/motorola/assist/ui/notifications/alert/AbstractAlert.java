/*
 * Base for each notification alert: subclasses supply the key, texts, icon and optional action,
 * and AlertManager reads them to build the notification. AlertFactory sets the notification id
 * after construction. By default, tapping the alert opens MainActivity with an intent typed by the
 * alert key.
 */
package com.motorola.assist.ui.notifications.alert;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.assist.utils.AnalyticsHelper;

public abstract class AbstractAlert {

    protected Context mContext;

    protected int mNotificationId;

    protected AbstractAlert(Context context) {
        mContext = context;
    }

    int getNotificationId() {
        return mNotificationId;
    }

    void setNotificationId(int id)
    {
        mNotificationId = id;
    }

    /**
     * The request code is always 0 with FLAG_UPDATE_CURRENT, so alerts stay apart only because
     * their intents differ, which the per-key MIME type set in getIntent ensures for the base
     * intent.
     */
    PendingIntent getPendingIntent() {
        return PendingIntent.getActivity(mContext, 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    Intent getIntent() {
        Intent result = new Intent(mContext, MainActivity.class);
        AnalyticsHelper.addAnalyticNotificationIntentExtras(result, getClassSimpleName());
        result.setType(AlertManager.ALERT_MIME_TYPE_PREFIX + getKey());
        return result;
    }

    abstract String getKey();

    abstract String getClassSimpleName();

    abstract String getContentTitle();

    abstract String getContentText();

    abstract String getBigText();

    abstract boolean hasAction();

    int getActionIcon() {
        return -1;
    }

    String getActionText() {
        return null;
    }

    PendingIntent getActionPendingIntent() {
        return null;
    }

    abstract int getSmallIcon();
}
