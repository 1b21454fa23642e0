/*
 * Handles an incoming broadcast: when its action matches the disable action, it turns off the home
 * and then the driving action through ActionHelper, and any other action is only logged as a
 * warning.
 */
package com.motorola.assist.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.utils.ActionHelper;
import com.motorola.contextaware.common.util.Logger;

public class ModesDisableBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ModesDisableBroadcastReceiver";

    /**
     * Only intents whose action equals this string disable the two modes.
     */
    private static final String DISABLE_TTM_MODES =
            "android.intent.action.DISABLE_TTM_MODES";

    private static final String ACTION_KEY_TALK_TO_ME_DRIVING =
            "com.motorola.hanashi.talktome.driving";

    private static final String ACTION_KEY_TALK_TO_ME_HOME =
            "com.motorola.hanashi.talktome.home";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The full intent is logged as a URI only in development builds.
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onReceive: ", intent.toUri(Intent.URI_INTENT_SCHEME));

        String action = intent.getAction();
        // Comparing from the constant side sends a null action to the warning branch instead of
        // throwing.
        if (DISABLE_TTM_MODES.equals(action)) {
            Logger.i(TAG, "Programmatically disabling 'DRIVE' & 'HOME' modes as all required" +
                    " TTM dangerous permissions are not granted");
            ActionHelper.disableAction(context, ACTION_KEY_TALK_TO_ME_HOME);
            ActionHelper.disableAction(context, ACTION_KEY_TALK_TO_ME_DRIVING);
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }
}
