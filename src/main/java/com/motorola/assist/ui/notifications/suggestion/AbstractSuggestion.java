/*
 * Defines one suggestion notification. Subclasses supply the key, texts and icon. The shared code
 * builds the tap intent, which opens MainActivity, carries analytics extras and is typed by the
 * key.
 */
package com.motorola.assist.ui.notifications.suggestion;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.assist.utils.AnalyticsHelper;

public abstract class AbstractSuggestion {

    protected Context mContext;
    /**
     * Assigned by SuggestionFactory right after construction, and used as the NotificationManager
     * id.
     */
    protected int mNotificationId;

    protected AbstractSuggestion(Context context) {
        mContext = context;
    }

    abstract String getKey();

    abstract String getClassSimpleName();

    abstract String getContentTitle();

    abstract String getContentText();

    abstract String getBigText();

    abstract int getSmallIcon();

    int getNotificationId() {
        return mNotificationId;
    }

    void setNotificationId(int notificationId) {
        mNotificationId = notificationId;
    }

    PendingIntent getPendingIntent() {
        // Every suggestion uses request code 0, so the intent type from getIntent keeps keys
        // apart. Variants that share a key share one PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, getIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    Intent getIntent() {
        Intent intent = new Intent(mContext, MainActivity.class);
        AnalyticsHelper.addAnalyticNotificationIntentExtras(intent, getClassSimpleName());
        // For DrivingSuggestion this gives the type suggestion/driving.
        intent.setType(SuggestionManager.SUGGESTION_MIME_TYPE_PREFIX + getKey());
        return intent;
    }
}
