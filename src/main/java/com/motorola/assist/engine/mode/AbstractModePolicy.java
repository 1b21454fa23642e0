/*
 * Base for a policy that owns a set of modes, looked up by key through getMode, and drives their
 * state changes from ModeModel rows. Most methods resolve the model's key to an AbstractMode and
 * forward one call; when no mode object exists they log an error and return false or do nothing.
 * updateModeState runs a transition in a fixed order: create the target state object, exit the
 * current one, enter the new one and let it handle the previous status, then persist only if it
 * was handled. initModeState instead restores the state object from the stored status without
 * running any handler.
 */
package com.motorola.assist.engine.mode;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.ModeModel;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.contextaware.common.util.Logger;

public abstract class AbstractModePolicy {
    private static final String TAG = "AbstractModePolicy";

    protected final Context mContext;

    protected AbstractModePolicy(Context context) {
        mContext = context;
    }

    protected abstract void initModes();
    protected abstract void transitionMode(AbstractModeOpContext op, ModeModel model,
                                           int requestedStatus, String token);
    protected abstract String getKey();
    protected abstract AbstractMode getMode(String modeKey);

    protected boolean isModeSupported(ModeModel model) {
        boolean isSupported = false;
        AbstractMode mode = getMode(model.getKey());
        if (mode == null) {
            Logger.e(TAG, "Cannot get mode object: ", model.getKey());
        }
        else {
            isSupported = mode.isModeSupported();
        }

        return isSupported;
    }

    protected boolean isAssistContextEventSource(ModeModel model) {
        boolean isSource = false;
        AbstractMode mode = getMode(model.getKey());
        if (mode == null) {
            Logger.e(TAG, "Cannot get mode object: ", model.getKey());
        }
        else {
            isSource = mode.isAssistContextEventSource();
        }

        return isSource;
    }

    protected void refreshMode(AbstractModeOpContext op, ModeModel model, Intent intent) {
        // Rows whose status is disabled or removed are rejected before any mode lookup.
        if (!isValidState(model)) {
            Logger.e(TAG, "Cannot refresh mode: ", model.getKey(), " because of invalid status: ",
                    model.getStatus());
            return;
        }

        AbstractMode mode = getMode(model.getKey());
        if (mode == null) {
            Logger.e(TAG, "Cannot get mode object to refresh: ", model.getKey());
        }
        else {
            mode.refreshState(op, intent);
        }
    }

    protected void reconfigureMode(ModeModel model, Intent intent) {
        AbstractMode mode = getMode(model.getKey());
        if (mode == null) {
            Logger.e(TAG, "Cannot get mode object to reconfigure: ", model.getKey());
        }
        else {
            mode.reconfigure(intent);
        }
    }

    protected void initModeOnBootCompleted(ModeModel model) {
        AbstractMode mode = getMode(model.getKey());
        if (mode == null) {
            Logger.e(TAG, "Cannot get mode object to init mode: ", model.getKey());
        }
        else {
            mode.initModeOnBootCompleted();
        }
    }

    protected boolean updateModeState(AbstractModeOpContext op, ModeModel model, int requestedStatus,
                                      String token) {
        boolean isSuccess;

        int prevStatus = model.getStatus();
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Update mode state for: ", model.getKey(), ", from: ", prevStatus,
                    ", to: ", requestedStatus, ", token: ", token);
        }

        // The factory may return null for a status it has no state class for; that fails the whole
        // transition before the mode's state is touched.
        ModeState modeState = createModeStateObject(requestedStatus);
        if (modeState == null) {
            isSuccess = false;
            Logger.e(TAG, "Cannot create state object. Invalid next status: ", requestedStatus);
        }
        else {
            AbstractMode mode = getMode(model.getKey());
            if (mode == null) {
                isSuccess = false;
                Logger.e(TAG, "Cannot get mode object for: ", model.getKey());
            }
            else {
                // Exit current state
                ModeState currentModeState = mode.getModeState();
                if (currentModeState != null) {
                    // Exit and enter run before handle, so they happen even when the new state
                    // then rejects the previous status.
                    currentModeState.exit();
                }

                // Enter next state
                modeState.enter();
                // prevStatus is the model's status read before any change; the new state decides
                // from it whether the move is allowed and which side effects to run.
                boolean isStateHandled = modeState.handle(mode, prevStatus);

                if (isStateHandled) {
                    // Nothing below runs when handle returns false: the mode keeps its old state
                    // object and the model is neither changed nor saved.
                    mode.setModeState(modeState);

                    model.setStatus(requestedStatus);
                    model.setToken(token);

                    // Start time is only kept while the mode is active (status 5)
                    long prevStartTime = model.getStartTime();
                    // For example, moving to active stamps the current time, while moving from
                    // active to any other status writes 0; prevStartTime keeps the old stamp for
                    // the analytics call.
                    model.setStartTime(requestedStatus == AssistContract.Mode.STATUS_ACTIVE ? System.currentTimeMillis() : 0L);

                    // The op context sees the updated model before it is saved.
                    op.onModeStateUpdated(model);

                    model.save(mContext.getContentResolver());
                    AnalyticsHelper.logModeEvent(mContext, model, prevStatus, prevStartTime,
                            mode.getModeConfig());

                    isSuccess = true;
                }
                else {
                    isSuccess = false;
                    Logger.w(TAG, "Cannot update state for: ", model.getKey(), ", from: ",
                            prevStatus, ", to: ", requestedStatus);
                }
            }
        }

        return isSuccess;
    }

    protected boolean initModeState(ModeModel model) {
        boolean isSuccess = false;

        int prevStatus = model.getStatus();
        // Uses the stored status as both source and target, so no handler runs and no broadcast or
        // receiver change happens; only the state object is attached.
        ModeState modeState = createModeStateObject(prevStatus);
        if (modeState == null) {
            Logger.e(TAG, "Init mode state. Cannot create state object for status: ", prevStatus);
        }
        else {
            AbstractMode mode = getMode(model.getKey());
            if (mode == null) {
                Logger.e(TAG, "Init mode state. Cannot get mode object for: ", model.getKey());
            }
            else {
                mode.setModeState(modeState);
                isSuccess = true;
            }
        }

        return isSuccess;
    }

    private ModeState createModeStateObject(int status) {
        return ModeManager.ModeStateFactory.create(status);
    }

    private boolean isValidState(ModeModel model) {
        int status = model.getStatus();
        // Any other status, including one without a state class, counts as valid here.
        return status != AssistContract.Mode.STATUS_DISABLED && status != AssistContract.Mode.STATUS_REMOVED;
    }

    protected void sendDeactivateFeedback(ModeModel model) {
        AbstractMode mode = getMode(model.getKey());
        if (mode == null) {
            Logger.e(TAG, "Cannot get mode object to send deactivate feedback: ", model.getKey());
        }
        else {
            mode.sendDeactivateFeedback();
        }
    }
}
