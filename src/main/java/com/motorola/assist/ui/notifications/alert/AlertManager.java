/*
 * Singleton that decides which alerts to post or cancel for each event forwarded by AlertService,
 * then builds and posts them through NotificationManager. Each on* entry point maps one event to a
 * sequence of cancelAlert and showAlert calls, with alerts created through AlertFactory, which
 * fixes their ids. Only the context from the first getInstance call is kept; later calls return
 * the same instance whatever they pass.
 */
package com.motorola.assist.ui.notifications.alert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.motorola.assist.device.DeviceConfigFactory;
import com.motorola.assist.motodevice.MotoDeviceId;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

public class AlertManager {

    private static final String TAG = "AlertManager";

    static final String ALERT_MIME_TYPE_PREFIX = "alert/";

    private static final String ALERT_MIME_TYPE_PRIMARY = "alert";

    private static AlertManager sInstance;

    private static final Object sLock = new Object();

    private final Context mContext;

    private AlertManager(Context context) {
        mContext = context;

    }

    /**
     * Creation is guarded by sLock so concurrent first calls yield one instance; AlertService
     * passes the application context.
     */
    public static AlertManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new AlertManager(context);
            }
        }
        return sInstance;
    }

    /**
     * A missing extra counts as opted out, so all four alert ids are cancelled; opting in posts
     * nothing.
     */
    void onOptInChanged(Intent intent) {
        boolean optInState = intent.getBooleanExtra("com.motorola.assist.intent.extra.OPT_IN_STATE", false);
        if (!optInState) {
            // Cancel all alerts if the user opts out of Assist
            cancelAlert(AlertFactory.GPS_OFF_NOTIFICATION_ID);
            cancelAlert(AlertFactory.WHATS_NEW_NOTIFICATION_ID);
            cancelAlert(AlertFactory.CONTEXT_SERVICES_NOTIFICATION_ID);
            cancelAlert(AlertFactory.CONFIRM_HOME_NOTIFICATION_ID);
        }
    }

    /**
     * After an app update, posts What's New when eligible, clears any old contextual services
     * alert, then reruns the version check so that alert is posted again only if still needed.
     */
    void onMyPackageReplaced() {
        showWhatsNewAlert();
        cancelAlert(AlertFactory.CONTEXT_SERVICES_NOTIFICATION_ID);
        contextualServicesCheck();
    }

    void onBootupComplete() {
        contextualServicesCheck();
    }

    /**
     * Same cancel-then-recheck as after an update, so a stale alert disappears once the installed
     * version reaches the threshold.
     */
    void onContextEngineComplete() {
        cancelAlert(AlertFactory.CONTEXT_SERVICES_NOTIFICATION_ID);
        contextualServicesCheck();
    }

    /**
     * Posts What's New only when the device config enables it by default and oob_show_welcome_card
     * is stored as false; a missing preference reads as true and suppresses the alert.
     */
    private void showWhatsNewAlert() {
        if (DeviceConfigFactory.getInstance().isWhatsNewSupportedDefault()) {
            final SharedPreferences sharedPrefs = Prefs.getPreferences(mContext);
            final boolean userHasNotOptedInToAssist = sharedPrefs.getBoolean(
                    "oob_show_welcome_card", true);
            if (!userHasNotOptedInToAssist) {
                final AbstractAlert alert = AlertFactory.create(mContext, WhatsNewAlert.KEY);
                if (alert != null) {
                    showAlert(alert);
                }
            }
        }
    }

    private void contextualServicesCheck() {
        final int currentVersion = AndroidUtils.getApplicationVersion(mContext,
                ContextualServicesAlert.CONTEXT_SERVICE_PACKAGE_NAME);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Contextual Services Version: " + currentVersion);
            Logger.d(TAG, "Contextual Services Check Version: "
                    + ContextualServicesAlert.GOOGLE_PLAY_CONTEXTUAL_SERVICES_VERSION);
        }

        // A version of -1 is skipped; otherwise a version below 518000 posts the alert, e.g.
        // 517999 posts it and 518000 does not.
        if (currentVersion != -1
                && currentVersion < ContextualServicesAlert.GOOGLE_PLAY_CONTEXTUAL_SERVICES_VERSION) {
            final AbstractAlert alert = AlertFactory.create(mContext,
                    ContextualServicesAlert.KEY);
            if (alert != null) {
                showAlert(alert);
            }

            // Reset Ids if Moto UID is not found.
            final String motoUid = MotoDeviceId.getMotoUidPreference(mContext);
            // Runs only on the outdated-version path; an empty or null UID clears both preference
            // flags.
            if (TextUtils.isEmpty(motoUid)) {
                MotoDeviceId.updateLearnPreference(mContext, false);
                MotoDeviceId.updateMotoUidPreference(mContext, false);
            }
        }
    }

    /**
     * A GPSStatus extra of true cancels the GPS-off notification; a null intent or a false or
     * missing extra posts it.
     */
    void onShowGpsOffAlert(Intent intent) {
        final AbstractAlert alert = AlertFactory.create(mContext, GpsOffAlert.KEY);

        if (intent != null && intent.getBooleanExtra(GpsOffAlert.GPS_PROVIDER_ENABLED_KEY, false)) {
            cancelAlert(alert.getNotificationId());
        } else {
            if (alert != null) {
                showAlert(alert);
            }
        }
    }

    /**
     * Only the home geofence config string yields an alert; any other or missing config does
     * nothing.
     */
    void onConfirmLocation(Intent intent) {
        final String config = intent.getStringExtra("com.motorola.context.engine.intent.extra.CONFIG");

        AbstractAlert alert = null;
        if ("Geofence=Home;Version=1.0".equals(config)) {
            alert = AlertFactory.create(mContext, ConfirmHomeAlert.KEY);
        }

        if (alert != null) {
            showAlert(alert);
        }
    }

    /**
     * Builds a non-ongoing big-text notification from the alert's getters, with taps going to
     * getPendingIntent. Calling notify with the alert's fixed id replaces any notification already
     * posted under that id.
     */
    private void showAlert(AbstractAlert alert) {

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "showAlert");
        }

        final Notification.Builder nb = new Notification.Builder(mContext)
                .setContentTitle(alert.getContentTitle()).setContentText(alert.getContentText())
                .setSmallIcon(alert.getSmallIcon())
                .setOngoing(false);
        if (alert.hasAction()) {
            // With the AbstractAlert defaults of -1, null and null, a subclass that claims an
            // action but overrides none of these gets no button.
            final int actionIcon = alert.getActionIcon();
            final String actionText = alert.getActionText();
            final PendingIntent actionPendingIntent = alert.getActionPendingIntent();
            // Only add the action when the alert supplies all of its parts
            if (actionIcon != -1 && actionText != null && actionPendingIntent != null) {
                nb.addAction(alert.getActionIcon(), alert.getActionText(),
                        alert.getActionPendingIntent());
            }
        }
        final Notification.BigTextStyle b = new Notification.BigTextStyle(nb).bigText(alert.getBigText());
        final Notification n = b.build();
        n.tickerText = alert.getBigText();
        // Assigning rather than OR-ing replaces every flag from build(), leaving only auto-cancel
        // so the notification is removed when tapped.
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.contentIntent = alert.getPendingIntent();

        final NotificationManager mgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify(alert.getNotificationId(), n);
        Logger.i(TAG, "show alert notification: key = ", alert.getKey());
    }

    private void cancelAlert(int id) {
        Logger.i(TAG, "cancel alert notification: notification id = ", id);
        final NotificationManager mgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(id);
    }
}
