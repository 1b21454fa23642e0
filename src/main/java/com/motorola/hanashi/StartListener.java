/*
 * Handles two broadcasts. A launch action is copied with its extras and sent to
 * CommunicationMediatorService under an init action. A config action stores the use_sco boolean
 * extra in the default preferences, and any other action is only logged.
 */
package com.motorola.hanashi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.contextaware.common.util.Logger;

public class StartListener extends BroadcastReceiver {

    private static final String TAG = "StartListener";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReceive");
        }

        String action = intent.getAction();

        if ("com.motorola.hanashi.LAUNCH".equals(action)) {
            // Copying keeps the incoming extras, data and flags; only the action and the target
            // class are replaced.
            Intent callService = new Intent(intent);
            callService.setAction("com.motorola.hanashi.intent.action.INIT_TALK_TO_ME");
            callService.setClass(context, CommunicationMediatorService.class);

            context.startService(callService);
        } else if ("com.motorola.hanashi.CONFIG_SCO".equals(action)) {
            // A missing extra stores false.
            boolean useSco = intent.getBooleanExtra("use_sco", false);

            SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean(context.getResources()
                    .getString(R.string.prefkey_use_sco), useSco);

            // commit writes synchronously, so the setting is saved before onReceive returns.
            editor.commit();
        } else {
            Logger.w(TAG, "Unhandled inent: " + action);
        }
    }

}
