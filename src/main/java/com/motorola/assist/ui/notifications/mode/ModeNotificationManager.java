/*
 * Shows and cancels the ongoing mode notifications in response to mode-change,
 * notification-setting and opt-in intents that the service hands over. A mode turning active posts
 * its notification under its group id, and leaving the active state cancels that id. The
 * show-notification preference, which defaults to true, gates mode changes only. The settings
 * intent either shows every active mode from the provider or cancels both ids, and opting out
 * resets the preference to true.
 */
package com.motorola.assist.ui.notifications.mode;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.motorola.assist.engine.mode.ModeUtils;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.ModeModel;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

import java.util.Set;

public class ModeNotificationManager {

    public static final String TAG = "ModeNotificationManager";

    /**
     * Kept from the first getInstance call and ignored on later calls; the service passes the
     * application context.
     */
    private final Context mContext;

    private static ModeNotificationManager sInstance;

    private static final Object sLock = new Object();

    public static final String ACTION_MODE_NOTIFICATIONS_CHANGED =
            "com.motorola.assist.intent.action.MODE_NOTIFICATIONS_CHANGED";

    public static final String EXTRA_MODE_NOTIFICATIONS_ENABLED =
            "com.motorola.assist.intent.extra.MODE_NOTIFICATIONS_ENABLED";

    private ModeNotificationManager(Context context) {
        mContext = context;
    }

    /**
     * Locking on sLock makes concurrent first calls build only one instance.
     */
    public static ModeNotificationManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new ModeNotificationManager(context);
            }
        }
        return sInstance;
    }

    void onModeChanged(Intent intent) {

        // With the preference off nothing is shown or cancelled, so an already posted notification
        // stays until another path cancels it.
        if (!isNotificationOptionOn()) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "onModeChanged: isNotificationOptionOn = ", false);
            }
            return;
        } else if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onModeChanged: isNotificationOptionOn = ", true);
        }

        String modeMimeType = intent.getType();
        String modeKey = ModeUtils.getModeKeyFromMimeType(modeMimeType);

        AbstractModeNotification modeNotification =
                ModeNotificationFactory.create(mContext, modeKey);

        // Missing status extras default to -1, which matches neither active nor enabled and so
        // falls into the final cancel branch.
        int currentModeStatus = intent.getIntExtra(
                "com.motorola.context.engine.intent.extra.MODE_CHANGED_STATUS", -1);

        int prevModeStatus = intent.getIntExtra(
                "com.motorola.context.engine.intent.extra.MODE_CHANGED_PREV_STATUS", -1);

        // Status 5 is active, status 2 follows an active mode being stopped
        if (currentModeStatus == AssistContract.Mode.STATUS_ACTIVE) {
            // No null check is needed here because showModeNotification logs and returns for an
            // unknown mode key.
            showModeNotification(modeNotification);
        } else if (modeNotification != null) {
            // Enabled alone does not cancel: only a move from active to enabled does, so prev -1
            // with current enabled leaves the notification in place.
            if (currentModeStatus == AssistContract.Mode.STATUS_ENABLED) {
                if (prevModeStatus == AssistContract.Mode.STATUS_ACTIVE) {
                    cancelNotification(modeNotification.getNotificationId());
                }
            } else {
                // Any other status cancels the group id, which also removes a notification posted
                // by another mode that shares the id.
                cancelNotification(modeNotification.getNotificationId());
            }
        }
    }

    void onModeNotificationsSettingsChanged(Intent intent) {
        // A missing extra counts as enabled, and this path does not read the stored preference.
        boolean isModeNotificationsEnabled = intent.getBooleanExtra(EXTRA_MODE_NOTIFICATIONS_ENABLED,
                true);

        if (isModeNotificationsEnabled) {
            displayActiveModeNotifications();
        } else {
            cancelNotification(ModeNotificationFactory.ACTIVITY_MODE_NOTIFICATION_ID);
            cancelNotification(ModeNotificationFactory.LOCATION_MODE_NOTIFICATION_ID);
        }
    }

    /**
     * A missing extra reads as false, so it is treated as an opt-out and the preference is reset.
     */
    void onOptInChanged(Intent intent) {
        boolean isOptIn = intent.getBooleanExtra("com.motorola.assist.intent.extra.OPT_IN_STATE", false);
        // Restore the default notification setting when the user opts out
        if (!isOptIn) {
            resetNotificationPreferences();
        }
    }

    private void displayActiveModeNotifications() {
        ContentResolver cr = mContext.getContentResolver();
        Set<String> modeKeys = ModeModel.getKeys(cr);

        // Two active modes in one group share an id, so the mode iterated last stays shown; keys
        // with no notification class produce null and an error log.
        for (String modeKey : modeKeys) {
            ModeModel mode = ModeModel.get(cr, modeKey);
            if (mode.getStatus() == AssistContract.Mode.STATUS_ACTIVE) {
                AbstractModeNotification modeNotification =
                        ModeNotificationFactory.create(mContext, modeKey);

                showModeNotification(modeNotification);
            }
        }
    }

    private void showModeNotification(AbstractModeNotification modeNotification) {
        if (modeNotification == null) {
            Logger.e(TAG, "Cannot show notification, modeNotification is null.");
            return ;
        }
        // Ongoing keeps the notification up until it is cancelled by id, and the single action
        // sends the mode's deactivate broadcast.
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setContentIntent(modeNotification.getContentPendingIntent());
        builder.setContentTitle(modeNotification.getContentTitle());
        builder.setContentText(modeNotification.getContentText());
        builder.setSmallIcon(modeNotification.getSmallIcon());
        builder.setOngoing(true);
        builder.addAction(modeNotification.getActionIcon(), modeNotification
                .getModeDeactivateText(), modeNotification.getModeDeactivateIntent());
        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting under an id already in use replaces that notification, which is how modes in one
        // group swap.
        notificationManager.notify(modeNotification.getNotificationId(), notification);

        Logger.i(TAG, "show mode notification: key = ", modeNotification.getKey());
    }

    private boolean isNotificationOptionOn() {
        SharedPreferences prefs = Prefs.getPreferences(mContext);
        // When the preference has never been written it defaults to true.
        boolean isNotificationOptionOn = prefs.getBoolean(
                mContext.getString(R.string.KEY_SHOW_NOTIFICATION), true);

        return isNotificationOptionOn;
    }

    private void cancelNotification(int notificationId) {
        Logger.i(TAG, "cancel mode notification: notification id = ", notificationId);

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(notificationId);
    }

    private void resetNotificationPreferences() {
        SharedPreferences prefs = Prefs.getPreferences(mContext);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(mContext.getString(R.string.KEY_SHOW_NOTIFICATION), true);
        // apply commits asynchronously and returns before the value reaches disk.
        edit.apply();
    }
}
