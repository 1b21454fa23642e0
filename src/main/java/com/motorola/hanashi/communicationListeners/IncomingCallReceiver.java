/*
 * Filters phone-state broadcasts and forwards the ones worth announcing to PhoneCallService. The
 * checks run in order: a valid active mode, then zen mode off, then not set to vibrate, then the
 * locale resource flag. The first failing check stops the broadcast; the first three log a
 * warning, and an unsupported locale is dropped silently.
 */
package com.motorola.hanashi.communicationListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.PhoneCallService;
import com.motorola.hanashi.R;
import com.motorola.hanashi.util.HanashiUtils;

public class IncomingCallReceiver extends BroadcastReceiver {

    private static final String TAG = "IncomingCallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "onReceive, intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));


        boolean validModeActive = HanashiUtils
                .isValidActiveAction(context.getApplicationContext());

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Valid mode active: ", validModeActive);
        }

        if (!validModeActive) {
            Logger.w(TAG, "Valid mode is not active. Incoming call receiver should not be up");
        } else if (HanashiUtils.isZenModeOn(context)) {
            Logger.w(TAG, "Zen mode is on. Incoming call should not trigger Talk-to-me.");
        } else if (HanashiUtils.setToVibrate(context)) {
            Logger.w(TAG, "User set to vibrate mode. Incoming call should not trigger Talk-to-me.");
        } else {
            PreferenceManager.getDefaultSharedPreferences(context);

            if (context.getResources().getBoolean(R.bool.is_locale_supported)) {
                boolean doCalls = true;

                // The copy keeps the broadcast's action and extras, including the incoming number,
                // which PhoneCallService needs to match its action and read the caller; the slow
                // work, including its sleep, runs on that service's worker thread rather than in
                // this receiver.
                Intent callService = new Intent(intent);

                callService.setClass(context, PhoneCallService.class);

                if (doCalls) {
                    context.startService(callService);
                } else {
                    if (Logger.DEVELOPMENT)
                        Logger.d(TAG,
                                "User has opted not to handle calls, likely while Drive Mode is active");
                }
            }
        }
    }
}
