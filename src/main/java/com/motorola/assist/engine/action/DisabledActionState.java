package com.motorola.assist.engine.action;

import android.content.Context;

import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.AssistContract;

/**
 * An action status object for the DISABLED state.
 *
 */
class DisabledActionState extends AbstractActionState {

    DisabledActionState() {
        super(AssistContract.Action.STATUS_DISABLED);
    }

    @Override
    boolean handle(Context context, ActionModel actionModel) {
        int status = actionModel.getStatus();
        boolean result = true;
        // Any known status except disabled is accepted, including removed. Only an active action
        // needs stopping first. Unknown values are rejected.
        switch (status) {
            // Nothing is running to be stopped
            case AssistContract.Action.STATUS_REMOVED:
            case AssistContract.Action.STATUS_ENABLED:
            case AssistContract.Action.STATUS_PAUSED:
                break;
            // Action should be stopped if it is active.
            case AssistContract.Action.STATUS_ACTIVE:
                ActionUtils.stopAction(context, actionModel);
                break;
            // Already disabled or unknown status
            case AssistContract.Action.STATUS_DISABLED:
            default:
                result = false;
                break;
        }
        return result;

    }
}
