package com.motorola.assist.engine.action;

import android.content.Context;

import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.AssistContract;

/**
 * An action status object for the PAUSED state.
 * The action is paused when something prevented the action from taking effect.
 * 
 */
class PausedActionState extends AbstractActionState {

    PausedActionState() {
        super(AssistContract.Action.STATUS_PAUSED);
    }

    @Override
    boolean handle(Context context, ActionModel actionModel) {
        int status = actionModel.getStatus();
        boolean result = true;
        // Only enabled or active actions can be paused; active ones are stopped. Disabled or
        // removed actions can never become paused through conflict handling.
        switch (status) {
            // Nothing is running to be stopped
            case AssistContract.Action.STATUS_ENABLED:
                break;
            // Action should be stopped if it is active.
            case AssistContract.Action.STATUS_ACTIVE:
                ActionUtils.stopAction(context, actionModel);
                break;
            // Edge cases
            case AssistContract.Action.STATUS_REMOVED:
            case AssistContract.Action.STATUS_PAUSED:
            case AssistContract.Action.STATUS_DISABLED:
            default:
                result = false;
                break;
        }
        return result;
    }
}
