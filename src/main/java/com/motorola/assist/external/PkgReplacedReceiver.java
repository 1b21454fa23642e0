/*
 * Runs after this app's package is replaced by an update. It logs an analytics event, re-sends the
 * opt-in signal when the user had already moved past the welcome card, and flags the What's New
 * screen to be shown. The application context is used for all three steps, not the receiver's
 * context.
 */
package com.motorola.assist.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.ui.preference.PrefWhatsNew;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.contextaware.common.util.Logger;

public class PkgReplacedReceiver extends BroadcastReceiver {

    private static final String TAG = "PkgReplacedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive: ", intent.toUri(1));
        }

        String action = intent.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Context appContext = context.getApplicationContext();

            AnalyticsHelper.logPackageUpdateEvent(appContext);

            doOnPreviousOptIn(appContext);
            displayWhatsNew(appContext);
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }

    /* Do additional processing if user had previously opted into Assist */
    private void doOnPreviousOptIn(Context context) {
        // The preference defaults to true, so a missing value counts as not yet opted in, and no
        // intent is sent.
        boolean isShowWelcome = Prefs.getPreferences(context).getBoolean(
                "oob_show_welcome_card", true);

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Show welcome: ", isShowWelcome);
        }

        if (!isShowWelcome) {
	        if (Logger.DEVELOPMENT) {
	            Logger.d(TAG, "Sending opt-in intent");
	        }
            // Passing true re-announces the opt-in after the update.
            ModeHelper.sendOptInChangedIntent(context, true);
        }
    }

    private void displayWhatsNew(Context context) {
        // This sets the What's New screen to display after every package replacement, whether or
        // not the user had opted in.
        PrefWhatsNew.setDisplayScreen(context, true);
    }
}
