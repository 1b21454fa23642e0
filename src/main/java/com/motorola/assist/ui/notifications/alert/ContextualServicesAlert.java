/*
 * Defines the alert telling the user the contextual services package is outdated; AlertManager
 * compares that package's installed version code with the threshold here. It reuses the summary as
 * both collapsed and expanded text, has no action button, and replaces the default tap target with
 * the package's store page.
 */
package com.motorola.assist.ui.notifications.alert;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.motorola.hanashi.R;

public class ContextualServicesAlert extends AbstractAlert {

    static final String CONTEXT_SERVICE_PACKAGE_NAME = "com.motorola.context";

    static final String KEY = "contextual_services_check";

    // Installed versions below this version code trigger the alert.
    static final int GOOGLE_PLAY_CONTEXTUAL_SERVICES_VERSION = 518000;
    protected ContextualServicesAlert(Context context) {
        super(context);
    }

    @Override
    String getKey() {
        return KEY;
    }

    @Override
    String getClassSimpleName() {
        return ContextualServicesAlert.class.getSimpleName();
    }

    @Override
    String getContentTitle() {
        return mContext.getString(R.string.notification_context_services_title);
    }

    @Override
    String getContentText() {
        return mContext.getString(R.string.notification_context_services_summary);
    }

    @Override
    String getBigText() {
        return mContext.getString(R.string.notification_context_services_summary);
    }

    @Override
    int getSmallIcon() {
        return R.drawable.ic_notification_assist;
    }

    @Override
    boolean hasAction() {
        return false;
    }

    /**
     * Unlike the base intent, this one carries no analytics extras and no alert MIME type; the
     * market URI goes to whichever app resolves it.
     */
    @Override
    Intent getIntent() {
        // open the store page of the contextual services package.
        final Intent launchGooglePlay = new Intent(Intent.ACTION_VIEW);
        launchGooglePlay.setData(Uri.parse("market://details?id=" + CONTEXT_SERVICE_PACKAGE_NAME));
        return launchGooglePlay;
    }
}
