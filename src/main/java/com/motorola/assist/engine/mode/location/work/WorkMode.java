/*
 * Runs the work location mode as one shared instance on top of AbstractLocationMode, which gets
 * the work key, CE config string and receiver list from these overrides. refreshState routes
 * subscribe responses and context changes to the base class. updateMode starts the mode on DWELL
 * with a "work_" token and ends it on exit-like values, including REMOVED. Unlike HomeMode, it has
 * no GPS receiver toggling and no ENTER branch.
 */
package com.motorola.assist.engine.mode.location.work;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.engine.mode.AbstractModeOpContext;
import com.motorola.assist.engine.mode.location.AbstractLocationMode;
import com.motorola.assist.external.CEConsts;
import com.motorola.contextaware.common.util.Logger;

public class WorkMode extends AbstractLocationMode implements CEConsts {

    public static final String KEY = "work";
    public static final String KEY_DISPLAY_WORK_LEARNED = "display_work_learned";

    private static final String WORK_TOKEN = "work_";

    private static final String TAG = "WorkMode";

    public static final Class<?>[] sWorkReceivers = {
        WorkModeReceiver.class
    };

    private static WorkMode sInstance;

    private static final String REQUEST_ID = "WorkRequestId";

    /**
     * The lock is the class object. The first call's context is kept, and later contexts are
     * ignored.
     */
    public static synchronized WorkMode getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WorkMode(context);
        }
        return sInstance;
    }

    private WorkMode(Context context) {
        super(context);
    }

    @Override
    protected String getModeKey() {
        return KEY;
    }

    @Override
    protected Class<?>[] getModeReceivers() {
        return sWorkReceivers;
    }

    @Override
    protected String getModeConfig() {
        return CONFIG_WORK;
    }

    @Override
    protected void refreshState(AbstractModeOpContext context, Intent intent) {
        String action = intent.getAction();
        if (Logger.DEVELOPMENT) {
            // Only the action is logged, not the whole intent.
            Logger.d(TAG, "Refresh state, intent: ", action);
        }
        if (ACTION_CE_MODE_SUBSCRIBE.equals(action)) {
            processModeSubscribeAction(context, intent);
        } else if (ACTION_CE_CONTEXT_CHANGE.equals(action)) {
            processContextChange(context, intent);
        } else {
            Logger.w(TAG, "Unhandled intent: " + action);
        }
    }

    @Override
    protected void requestContextChangeEvent(String requestID) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "requestContextChangeEvent : " + requestID);
        }
        // No GPS provider receiver is enabled here, and deactivate feedback is left to the base
        // class.
        modifyAddressListening(requestID, REQUEST_ID);
    }

    @Override
    protected void updateMode(AbstractModeOpContext context, String mode) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "update mode: ", mode);
        }
        if (VALUE_DWELL.equals(mode)) {
            // DWELL gives the token "work_DWELL".
            startMode(context, WORK_TOKEN + mode);
        } else if (VALUE_EXIT.equals(mode) || VALUE_CANCELLED.equals(mode)
                || VALUE_REMOVED.equals(mode) || VALUE_UPDATED.equals(mode)
                || VALUE_GEOFENCE_NOT_AVAILABLE.equals(mode)) {
            // REMOVED ends the mode directly, where HomeMode notifies AssistService instead.
            endMode(context);
        } else if (VALUE_LEARNED.equals(mode)) {
            onNewLearnedLocation();
        } else {
            // ENTER has no branch, so it reaches this warning and leaves the mode unchanged.
            Logger.w(TAG, "Unhandled updateMode: ", mode);
        }
    }
}
