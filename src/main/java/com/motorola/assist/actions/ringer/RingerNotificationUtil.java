/*
 * Posts and removes a single notification that warns when a ringer mode is in effect while the
 * system Zen mode is on. sendNotificationWhenConflict reads a user preference, which defaults to
 * on, and the global "zen_mode" setting. Only when both allow it does it build a notification
 * whose tap opens ZenModeConflictSettings for the given mode key. Posting and cancelling share
 * CONFLICT_NOTIFICATION_ID, so a new post replaces the old one and one cancel removes it.
 */
package com.motorola.assist.actions.ringer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.ui.screens.ZenModeConflictSettings;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

public class RingerNotificationUtil {
    /**
     * Used by both notify and cancel; changing it on only one side would leave posted
     * notifications that cancelConflictNotification cannot remove.
     */
    public static final int    CONFLICT_NOTIFICATION_ID           = 400;
    public static final String ACTION_CHECK_ZEN_MODE_CONFLICT     = "com.motorola.assist.intent.action.CHECK_ZEN_MODE_CONFLICT";
    /**
     * Extra that carries the mode key to ZenModeConflictSettings.
     */
    public static final String EXTRA_MODE_NOTIFICATIONS_CONFLICT  = "com.motorola.assist.intent.extra.MODE_NOTIFICATION_CONFLICT";
    public static final String PREF_SHOW_CONFLICT_NOTIFICATION    = "com.motorola.assist.pref.SHOW_CONFLICT_NOTIFICATION";
    public static final String TAG                                = "RingerNotificationUtil";

    private static final String SETTINGS_ZEN_MODE = "zen_mode";

    static void sendNotificationWhenConflict(Context context, String modeKey) {
        // The preference is checked first, so the settings provider is not queried when the
        // notification is turned off.
        if (allowedToShowConflictNotification(context) && isConflictWithZenMode(context)) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(CONFLICT_NOTIFICATION_ID, composedConflictNotification(context, modeKey));
        }
    }

    static boolean allowedToShowConflictNotification(Context context) {
        SharedPreferences prefs = Prefs.getPreferences(context);
        // Defaults to true, so the notification is allowed until something stores false.
        return prefs.getBoolean(PREF_SHOW_CONFLICT_NOTIFICATION, true);
    }

    /**
     * Checks whether the system Zen mode is active.
     * @param context
     * @return true if the zen mode setting is non-zero
     */
    private static boolean isConflictWithZenMode(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Starts at 0, so a missing setting, caught below, counts as no conflict instead of
        // failing.
        int zenMode = 0;
        try {
            zenMode = Settings.Global.getInt(resolver, SETTINGS_ZEN_MODE);
        } catch (SettingNotFoundException e) {
            Logger.w(TAG, e, "Could not get Zen Mode status from provider. ");
        }
        return zenMode != 0;
    }

    private static Notification composedConflictNotification(Context context, String modeKey) {
        Intent intent = new Intent(context, ZenModeConflictSettings.class);
        intent.setAction(ACTION_CHECK_ZEN_MODE_CONFLICT);
        intent.putExtra(EXTRA_MODE_NOTIFICATIONS_CONFLICT, modeKey);
        // NEW_TASK lets the activity start from the notification outside any existing task, and
        // CLEAR_TOP removes activities above an existing instance of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is fixed at 0 and FLAG_UPDATE_CURRENT is used, so each call reuses one
        // pending intent and replaces its extras. The notification therefore always opens with the
        // most recent mode key.
        int uniqueRequestCode = 0;
        PendingIntent contentIntent = PendingIntent.getActivity(context, uniqueRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setLocalOnly keeps the notification off bridged devices such as wearables, and
        // auto-cancel dismisses it once it is tapped.
        Notification notification = new Notification.Builder(context)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setContentIntent(contentIntent)
            .setContentTitle(context.getString(R.string.notification_conflict_title))
            .setContentText(context.getString(R.string.notification_conflict_text))
            .setSmallIcon(R.drawable.ic_launcher_assist)
            .setLocalOnly(true)
            .setAutoCancel(true)
            .setOngoing(false)
            .build();
        return notification;
    }

    static void cancelConflictNotification(Context context) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "cancel conflict notification");
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(CONFLICT_NOTIFICATION_ID);
    }
}
