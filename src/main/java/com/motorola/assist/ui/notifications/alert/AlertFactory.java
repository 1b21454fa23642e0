/*
 * Maps an alert key string to a new alert instance and gives each kind a fixed notification id, so
 * showing the same kind again replaces its notification and cancelling by id removes it.
 */
package com.motorola.assist.ui.notifications.alert;

import android.content.Context;

import com.motorola.contextaware.common.util.Logger;

public class AlertFactory {

    private static final String TAG = "AlertFactory";

    /**
     * Ids 300 to 303 are distinct, one per alert kind.
     */
    public static final int GPS_OFF_NOTIFICATION_ID = 300;
    public static final int WHATS_NEW_NOTIFICATION_ID = 301;
    public static final int CONTEXT_SERVICES_NOTIFICATION_ID = 302;
    public static final int CONFIRM_HOME_NOTIFICATION_ID = 303;

    private AlertFactory() {
    }

    /**
     * Returns null after logging an error for an unknown or null key, so callers check for null
     * before use; each call builds a fresh instance.
     */
    public static final AbstractAlert create(Context context, String typeKey) {
        AbstractAlert alert = null;
        if (GpsOffAlert.KEY.equals(typeKey)) {
            alert = new GpsOffAlert(context);
            alert.setNotificationId(GPS_OFF_NOTIFICATION_ID);
        } else if (WhatsNewAlert.KEY.equals(typeKey)) {
            alert = new WhatsNewAlert(context);
            alert.setNotificationId(WHATS_NEW_NOTIFICATION_ID);
        } else if (ContextualServicesAlert.KEY.equals(typeKey)) {
            alert = new ContextualServicesAlert(context);
            alert.setNotificationId(CONTEXT_SERVICES_NOTIFICATION_ID);
        } else if (ConfirmHomeAlert.KEY.equals(typeKey)) {
            alert = new ConfirmHomeAlert(context);
            alert.setNotificationId(CONFIRM_HOME_NOTIFICATION_ID);
        } else {
            Logger.e(TAG, "Unknown alert key: ", typeKey);
        }
        return alert;
    }
}
