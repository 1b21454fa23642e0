/*
 * Defines the alert shown when GPS is off; AlertManager posts or cancels it according to the
 * GPSStatus extra of the DISPLAY_GPS_OFF action. It uses a warning icon, the same summary as
 * collapsed and expanded text, and no action button. Tapping it opens location settings instead of
 * MainActivity.
 */
package com.motorola.assist.ui.notifications.alert;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.motorola.hanashi.R;

public class GpsOffAlert extends AbstractAlert {

    /**
     * Boolean extra read by AlertManager; true means the provider is back on and the notification
     * is cancelled.
     */
    public static final String GPS_PROVIDER_ENABLED_KEY = "GPSStatus";

    public static final String NOTIFICATION_ACTION_GPS_PROVIDER_CHANGE = "com.motorola.assist.ACTION.DISPLAY_GPS_OFF";

    public static final String EXTRA_ID = "id";

    static final String KEY = "gps_off";

    protected GpsOffAlert(Context context) {
        super(context);
    }

    @Override
    String getKey() {
        return KEY;
    }

    @Override
    String getClassSimpleName() {
        return GpsOffAlert.class.getSimpleName();
    }

    @Override
    String getContentTitle() {
        return mContext.getString(R.string.location_gps_is_off_title);
    }

    @Override
    String getContentText() {
        return mContext.getString(R.string.location_gps_is_off_summary);
    }

    @Override
    String getBigText() {
        return mContext.getString(R.string.location_gps_is_off_summary);
    }

    @Override
    boolean hasAction() {
        return false;
    }

    @Override
    int getSmallIcon() {
        return R.drawable.sys_warning;
    }

    @Override
    protected Intent getIntent() {
        // Opens the location settings; no analytics extras are added.
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

}
