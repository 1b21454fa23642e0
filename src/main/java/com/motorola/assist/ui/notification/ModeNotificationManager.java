/*
 * Turns mode and GPS broadcasts, handed over by ModeNotificationService, into status-bar
 * notifications through one process-wide instance. A mode reaching status 5 gets an ongoing
 * notification under id 1000 with an action that broadcasts the mode's deactivate intent. Leaving
 * status 5 cancels that notification. A GPS-off broadcast posts or clears a separate
 * auto-cancelling notification under id 1001. The shared "show notification" preference gates
 * mode-change handling and is reset to true when the user opts out. Both notifications open
 * MainActivity through getContentPendingIntent.
 */
package com.motorola.assist.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.motorola.assist.engine.mode.ModeUtils;
import com.motorola.assist.provider.ModeModel;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.assist.ui.viewmodels.AbstractViewModel;
import com.motorola.assist.ui.viewmodels.ViewModelFactory;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

import java.util.Set;

public class ModeNotificationManager {

    public static final String TAG = "ModeNotificationManager";

    public static final String ACTION_MODE_NOTIFICATIONS_CHANGED =
            "com.motorola.assist.intent.action.MODE_NOTIFICATIONS_CHANGED";
    public static final String EXTRA_MODE_NOTIFICATIONS_ENABLED =
            "com.motorola.assist.intent.extra.MODE_NOTIFICATIONS_ENABLED";

    public static final String NOTIFICATION_ACTION_GPS_PROVIDER_CHANGE =
            "com.motorola.assist.ACTION.DISPLAY_GPS_OFF";
    public static final String GPS_PROVIDER_ENABLED_KEY = "GPSStatus";
    public static final String EXTRA_ID ="id";

    public static final String KEY_SHOW_NOTIFICATION = "show_notification";

    /**
     * Every mode shares id 1000, so posting a newly active mode replaces the previous mode's
     * notification instead of adding a second one.
     */
    public final static int NOTIFICATION_MODE_START = 1000;
    public final static int NOTIFICATION_GPS_OFF = 1001;

    private static ModeNotificationManager sInstance;
    private static final Object sLock = new Object();
    private final Context mContext;

    /**
     * The first caller's context is kept for the life of the process; the service passes the
     * application context.
     */
    public static ModeNotificationManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new ModeNotificationManager(context);
            }
        }
        return sInstance;
    }

    private ModeNotificationManager(Context context) {
        mContext = context;
    }

    void onModeChanged(Intent intent) {

        // When the preference is off this returns before any cancel, so a notification already
        // showing is left in place.
        if (!isNotificationOptionOn()) {
            Logger.d(TAG, "onModeChanged: isNotificationOptionOn = ",
                    false);

            return;
        }
        Logger.d(TAG, "onModeChanged: isNotificationOptionOn = ",
                true);

        // Missing extras read as -1, which falls into the final cancel branch.
        int status = intent.getIntExtra(
                "com.motorola.context.engine.intent.extra.MODE_CHANGED_STATUS", -1);
        int prevStatus = intent.getIntExtra(
                "com.motorola.context.engine.intent.extra.MODE_CHANGED_PREV_STATUS", -1);
        if (status == 5) {
            // Display new active mode notification
            String mimeType = intent.getType();
            // The mode key is taken from the intent's MIME type; a null key is rejected later in
            // showModeNotification.
            String modeKey = ModeUtils.getModeKeyFromMimeType(mimeType);
            showModeNotification(modeKey, NOTIFICATION_MODE_START);
        } else if (status == 2) {
            // If previous status was active, hide active mode notification
            if (prevStatus == 5) {
                // A status of 2 clears the notification only when coming from 5; for example,
                // moving from 3 to 2 leaves it untouched. Any status other than 5 or 2 always
                // cancels.
                cancelNotification(NOTIFICATION_MODE_START);
            }
        } else {
            // Otherwise, hide notifications
            cancelNotification(NOTIFICATION_MODE_START);
        }
    }

    void onModeNotificationsSettingsChanged(Intent intent) {
        // A missing extra counts as enabled, and the active mode is shown again without checking
        // the preference.
        boolean enabled = intent.getBooleanExtra(EXTRA_MODE_NOTIFICATIONS_ENABLED, true);
        if (enabled) {
            displayActiveModeNotifications();
        } else {
            cancelNotification(NOTIFICATION_MODE_START);
        }
    }

    void onOptInChanged(Intent intent) {
        boolean optIn = intent.getBooleanExtra("com.motorola.assist.intent.extra.OPT_IN_STATE",
                false);
        // Opting out clears the GPS notification and resets the show preference to true; the mode
        // notification itself is not cancelled here.
        if (!optIn) {
            cancelNotification(NOTIFICATION_GPS_OFF);
            resetNotificationPreferences();
        }
    }

    private void displayActiveModeNotifications() {
        ContentResolver contentResolver = mContext.getContentResolver();
        // Modes of every category are scanned, and the first key at status 5 in the set's
        // iteration order is shown. The break stops after it, since all modes share one
        // notification id.
        Set<String> keys = ModeModel.getKeys(contentResolver);
        for (String key : keys) {
            ModeModel modeModel = ModeModel.get(contentResolver, key);
            if (modeModel.getStatus() == 5) {
                showModeNotification(key, NOTIFICATION_MODE_START);
                break;
            }
        }
    }

    private void showModeNotification(String modeKey, int notificationId) {
        Logger.d(TAG, "Show notification for mode: ", modeKey);
        // A null key only logs an error; no notification is posted or cancelled.
        if (modeKey == null) {
            Logger.e(TAG, "Cannot show notification, invalid mode key: ", modeKey);
        } else {
            AbstractViewModel viewModel = ViewModelFactory.create(modeKey);
            PendingIntent contentPendingIntent = getContentPendingIntent(notificationId);
            Intent i = ModeHelper.getDeactivateModeIntent(mContext, modeKey);
            // Tapping the action broadcasts the mode's deactivate intent rather than opening a
            // screen.
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The notification is ongoing, so the user cannot swipe it away; it goes only through
            // cancelNotification or the deactivate action.
            Notification modeNotification = new Notification.Builder(mContext)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(contentPendingIntent)
                    .setContentTitle(mContext.getString(viewModel.getHeaderTextRes()))
                    .setContentText(mContext.getString(R.string.active))
                    .setSmallIcon(viewModel.getNotificationIconRes())
                    .setOngoing(true)
                    .addAction(R.drawable.ic_stop_activity,
                            mContext.getString(viewModel.getNotificationDeactivateTextRes()), pi)
                    .build();
            NotificationManager mgr = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.notify(notificationId, modeNotification);
        }
    }

    void showGpsOffNotification(Intent intent) {
        // A true GPSStatus extra means the provider is on, so the warning is cleared. A null
        // intent or a missing extra posts the warning.
        if (intent != null && intent.getBooleanExtra(GPS_PROVIDER_ENABLED_KEY, false)) {
            cancelNotification(NOTIFICATION_GPS_OFF);
        } else {
            PendingIntent contentPendingIntent = getContentPendingIntent(NOTIFICATION_GPS_OFF);

            Notification.Builder optionBuilder = new Notification.Builder(mContext);
            // The "turn on GPS" action reuses the content intent, so both the tap and the button
            // open MainActivity, and auto-cancel removes the notification on tap.
            optionBuilder
                    .setContentTitle(mContext.getString(R.string.notification_driving_not_detected))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(contentPendingIntent)
                    .setContentText(mContext.getString(R.string.location_gps_is_off))
                    .setSmallIcon(R.drawable.ic_notification_driving_gps)
                    .setAutoCancel(true)
                    .addAction(R.drawable.ic_turn_on_gps,
                            mContext.getString(R.string.location_turn_on_gps),
                            contentPendingIntent);

            // BigTextStyle repeats the GPS-off text so it stays fully readable when the
            // notification is expanded.
            Notification optionNotification = new Notification.BigTextStyle(optionBuilder).bigText(
                    mContext.getString(R.string.location_gps_is_off)).build();

            NotificationManager mgr = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.notify(NOTIFICATION_GPS_OFF, optionNotification);
        }
    }

    /**
     * Both notification kinds build an equal intent with request code 0, so FLAG_UPDATE_CURRENT
     * makes them share one PendingIntent. Its EXTRA_ID holds the id from the most recent call.
     */
    private PendingIntent getContentPendingIntent(int notificationId) {
        Intent contentIntent = new Intent(mContext, MainActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        contentIntent.putExtra(EXTRA_ID, notificationId);
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    private boolean isNotificationOptionOn() {
        // The key comes from a string resource, not the KEY_SHOW_NOTIFICATION constant; if unset,
        // notifications count as on.
        return Prefs.getPreferences(mContext).getBoolean(
                mContext.getString(R.string.KEY_SHOW_NOTIFICATION), true);
    }

    private void cancelNotification(int notificationId) {
        NotificationManager mgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(notificationId);
    }

    private void resetNotificationPreferences() {
        SharedPreferences prefs = Prefs.getPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        // apply writes asynchronously; the in-memory preferences reflect true immediately.
        editor.putBoolean(mContext.getString(R.string.KEY_SHOW_NOTIFICATION), true);
        editor.apply();
    }
}
