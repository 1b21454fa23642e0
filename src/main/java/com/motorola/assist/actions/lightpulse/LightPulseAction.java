/*
 * Turns the system notification-light pulse setting off while the action runs and back on when it
 * stops. The framework calls onStart and onStop on the single instance returned by getInstance.
 * Each call logs an analytics event with the resulting state, then goes through
 * enableNotificationLightPulse, which reads the current system value and writes only when it
 * differs. onReset and onHandleEvent do nothing beyond logging.
 */
package com.motorola.assist.actions.lightpulse;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.motorola.assist.actions.AbstractAction;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.contextaware.common.util.Logger;

public class LightPulseAction extends AbstractAction {
    private static final String TAG = "LightPulseAction";

    private static LightPulseAction sInstance = null;
    private static final Object sLock = new Object();

    private static final int ENABLED = 1;
    private static final int DISABLED = 0;

    private static final String NOTIFICATION_LIGHT_PULSE = "notification_light_pulse";

    protected LightPulseAction(Context ctx) {
        super(ctx);
    }

    /**
     * Only the first caller's context is kept; later calls return the existing instance and ignore
     * ctx.
     */
    public static LightPulseAction getInstance(Context ctx) {
        // thread-safe singleton pattern
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new LightPulseAction(ctx);
            }
        }
        return sInstance;
    }

    @Override
    protected int onStart(Intent i) {
        if (Logger.DEVELOPMENT){
            Logger.d(TAG, "onStart");
        }

        AnalyticsHelper.logActionEvent(mContext, TAG,
                i, "", "DISABLED");

        // Starting the action switches the pulse off and onStop switches it back on, so the logged
        // "DISABLED" and "ENABLED" states must stay paired with these calls.
        enableNotificationLightPulse(false);
        return 0;
    }

    @Override
    protected int onStop(Intent i) {
        if (Logger.DEVELOPMENT){
            Logger.d(TAG, "onStop");
        }

        AnalyticsHelper.logActionEvent(mContext, TAG,
                i, "", "ENABLED");

        enableNotificationLightPulse(true);
        return 0;
    }

    @Override
    protected int onReset(Intent i) {
        if (Logger.DEVELOPMENT){
            Logger.d(TAG, "onReset");
        }

        return 0;
    }

    @Override
    protected void onHandleEvent(Intent i) {

    }

    private void enableNotificationLightPulse(boolean enable) {
        int value;

        try {
            value = Settings.System.getInt(mContext.getContentResolver(), NOTIFICATION_LIGHT_PULSE);
        } catch (Settings.SettingNotFoundException snfe) {
            // A missing setting is read as 0 and so treated as disabled; an enable request will
            // then write 1.
            value = 0;
            Logger.e(TAG, NOTIFICATION_LIGHT_PULSE + " setting not found");
        }
        // Only the exact value 1 counts as on; e.g. a stored 2 gives currentState false, and
        // enable=true then writes 1.
        boolean currentState = value == ENABLED;

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "enableNotificationLightPulse: currentState = ", currentState);
            Logger.d(TAG, "enableNotificationLightPulse: enable = ", enable);
        }
        // Change the state only if the new one is different from the current
        if (currentState != enable) {
            Settings.System.putInt(mContext.getContentResolver(), NOTIFICATION_LIGHT_PULSE,
                    enable ? ENABLED : DISABLED);
        }
    }
}
