/*
 * Handles a request to enable driving talk-to-me, or a data upgrade that enabled it. If the user
 * has opted in to Assist, the action is enabled directly; otherwise a high-priority notification
 * prompts them to configure Assist. Showing the notification also enables
 * CarDockNotificationReceiver, which forwards the click, mode changes and opt-in changes to
 * CarDockService, and the service calls back into this singleton. A click, or clearing the
 * notification, disables the receiver again. Clearing happens when drive mode goes from disabled
 * to enabled or when the user opts out.
 */
package com.motorola.assist.cardock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.engine.mode.ModeUtils;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.assist.utils.ActionHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

public class CarDockManager {

    /**
     * Action of the notification's click broadcast; the receiver forwards it to the service, which
     * calls onNotificationClicked.
     */
    static final String ACTION_CONFIGURE_ASSIST_NOTIF_CLICKED =
            "com.motorola.assist.intent.action.CONFIGURE_ASSIST_NOTIFICATION_CLICKED";
    public static final String ACTION_ENABLE_TALK_TO_ME =
            "com.motorola.contextaware.intent.action.ENABLE_TALK_TO_ME";

    public static final String ACTION_TALK_TO_ME_DATA_MIGRATED =
            "com.motorola.assist.intent.action.TALK_TO_ME_DATA_MIGRATED";

    private static final String TAG = "CarDockManager";

    private static final String TALK_TO_ME_ACTION_KEY = "com.motorola.hanashi.talktome.driving";
    /**
     * One fixed ID, so showing replaces any earlier notification and clearing cancels that same
     * one.
     */
    private static final int CAR_DOCK_SHOW_CONFIGURE_NOTIF_ID = 4000;

    /**
     * Guards the lazy creation of sInstance.
     */
    private static final Object sLock = new Object();
    private static CarDockManager sInstance;

    private final Context mContext;

    private CarDockManager(Context context) {
        mContext = context;
    }

    static final CarDockManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                // The application context is kept, so the singleton does not hold on to the
                // calling service's own context.
                sInstance = new CarDockManager(context.getApplicationContext());
            }

            return sInstance;
        }
    }

    void onEnableTalkToMeRequest() {
        boolean optedIn = isOptedIn();

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Enable talk-to-me requested, Assist opted-in: ", optedIn);
        }

        if (optedIn) {
            ActionHelper.enableAction(mContext, TALK_TO_ME_ACTION_KEY);

        } else {
            showNotification();
        }
    }

    /**
     * Unlike onEnableTalkToMeRequest, this never enables the action itself; it only prompts when
     * the user has not opted in.
     */
    void onUpgradeTalkToMeEnabled() {
        boolean optedIn = isOptedIn();

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Data upgrade: Talk-to-me actions enabled, Assist opted-in: ", optedIn);
        }

        if (!optedIn) {
            showNotification();
        }
    }

    void onModeChanged(Intent intent) {

        String modeMimeType = intent.getType();
        String modeKey = ModeUtils.getModeKeyFromMimeType(modeMimeType);

        // Only drive-mode intents are acted on; other modes are logged and ignored.
        if ("driving".equals(modeKey)) {

            int newStatus = intent.getIntExtra(
                    "com.motorola.context.engine.intent.extra.MODE_CHANGED_STATUS", -1);
            int previousStatus = intent.getIntExtra(
                    "com.motorola.context.engine.intent.extra.MODE_CHANGED_PREV_STATUS", -1);

            // Only a disabled-to-enabled change clears the notification. Examples: enabled to
            // enabled, or missing extras read as -1, leave it in place.
            if (previousStatus == AssistContract.Mode.STATUS_DISABLED && newStatus == AssistContract.Mode.STATUS_ENABLED) {
                // Drive mode moved from disabled to enabled
                clearNotification();
            }

        } else {
            Logger.w(TAG, "Not a drive mode intent, mode: ", modeKey);
        }
    }

    void onOptInChanged(Intent intent) {
        boolean optedIn = intent.getBooleanExtra(
                "com.motorola.assist.intent.extra.OPT_IN_STATE", false);

        // A missing extra reads as false, so an intent without it also clears the notification.
        if (!optedIn) {
            clearNotification();
        }
    }

    /**
     * The receiver is disabled before the activity is launched, so later mode or opt-in broadcasts
     * no longer reach the service.
     */
    void onNotificationClicked() {

        // Disable the receiver
        AndroidUtils.setComponentEnabled(mContext, CarDockNotificationReceiver.class, false);

        // Open Assist main activity
        if (Logger.DEVELOPMENT) Logger.d(TAG, "Launching assist main activity");

        Intent intent = new Intent(mContext, MainActivity.class);
        AndroidUtils.startActivity(mContext, intent);
    }

    /**
     * Opted in means "oob_show_welcome_card" is false. The default of true makes a missing
     * preference count as not opted in.
     */
    private boolean isOptedIn() {
        // The preference stores the inverse
        boolean showWelcome = Prefs.getPreferences(mContext)
                .getBoolean("oob_show_welcome_card", true);

        return !showWelcome;
    }

    private void showNotification() {

        if (Logger.DEVELOPMENT) Logger.d(TAG, "Show configure assist notification");

        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        PendingIntent contentIntent =
                PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final String message = mContext.getString(R.string.car_dock_configure_assist_notif_msg);

        // Ongoing keeps the user from swiping it away, while auto-cancel removes it when it is
        // clicked.
        Notification.BigTextStyle notificationStyle = new Notification.BigTextStyle(
                new Notification.Builder(mContext)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(getNotificationClickedIntent())
                    .setContentTitle(mContext.getString(R.string.car_dock_configure_assist_notif_title))
                    .setSmallIcon(R.drawable.ic_car_dock_error)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setOngoing(true))
                    .bigText(message);

        Notification notification = notificationStyle.build();

        NotificationManager nm =  (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reposting with the same ID updates an existing notification instead of adding another.
        nm.notify(CAR_DOCK_SHOW_CONFIGURE_NOTIF_ID, notification);

        // Enable the receiver
        AndroidUtils.setComponentEnabled(mContext, CarDockNotificationReceiver.class, true);
    }

    /**
     * Every clear, including on opt-out or a drive-mode change, also disables the receiver.
     */
    private void clearNotification() {
        // Cancelling an ID that is not showing has no effect, so this is harmless when no
        // notification is up.
        NotificationManager nm =  (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(CAR_DOCK_SHOW_CONFIGURE_NOTIF_ID);

        // Disable the receiver
        AndroidUtils.setComponentEnabled(mContext, CarDockNotificationReceiver.class, false);
    }

    /**
     * The click is sent as an explicit broadcast to the receiver. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses the same PendingIntent on each show.
     */
    private PendingIntent getNotificationClickedIntent() {
        // The click goes to the receiver, which forwards it to CarDockService.
        Intent intent = new Intent(ACTION_CONFIGURE_ASSIST_NOTIF_CLICKED);
        intent.setClass(mContext, CarDockNotificationReceiver.class);

        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
