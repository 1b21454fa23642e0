/*
 * Handles moving an action to REMOVED. A running ACTIVE action is stopped first, and PAUSED,
 * ENABLED or DISABLED actions need no work. An action already REMOVED, or in a status not listed,
 * is refused, so the caller leaves its stored status unchanged.
 */
package com.motorola.assist.engine.action;

import android.content.Context;

import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.AssistContract;

/**
 * An action status object for the REMOVED state.
 *
 */
class RemovedActionState extends AbstractActionState {

    RemovedActionState() {
        super(AssistContract.Action.STATUS_REMOVED);
    }

    @Override
    boolean handle(Context context, ActionModel actionModel) {
        int status = actionModel.getStatus();
        boolean result = true;
        switch (status) {
            case AssistContract.Action.STATUS_PAUSED:
            case AssistContract.Action.STATUS_ENABLED:
            case AssistContract.Action.STATUS_DISABLED:
                // Nothing is running to be stopped.
                break;
            // Action should be stopped.
            case AssistContract.Action.STATUS_ACTIVE:
                // The result of stopAction is ignored, so the move is allowed even when no action
                // instance or valid stop intent is found.
                ActionUtils.stopAction(context, actionModel);
                break;
            // Edge cases
            case AssistContract.Action.STATUS_REMOVED:
            default:
                result = false;
                break;
        }
        return result;
    }
}
