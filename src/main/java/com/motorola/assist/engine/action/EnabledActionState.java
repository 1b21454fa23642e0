package com.motorola.assist.engine.action;

import android.content.Context;

import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.AssistContract;

/**
 * An action status object for the ENABLED state.
 *
 */
class EnabledActionState extends AbstractActionState {

    EnabledActionState() {
        super(AssistContract.Action.STATUS_ENABLED);
    }

    @Override
    boolean handle(Context context, ActionModel actionModel) {
        int status = actionModel.getStatus();
        boolean result = true;
        // Disabled and paused are accepted with no side effect, and active is stopped first.
        // Removed actions can never be re-enabled.
        switch (status) {
            // Nothing is running to be stopped
            case AssistContract.Action.STATUS_DISABLED:
            case AssistContract.Action.STATUS_PAUSED:
                break;
            // Action should be stopped if it is active.
            case AssistContract.Action.STATUS_ACTIVE:
                ActionUtils.stopAction(context, actionModel);
                break;
            // Edge cases
            case AssistContract.Action.STATUS_REMOVED:
            // Already enabled - skip update at all
            case AssistContract.Action.STATUS_ENABLED:
            default:
                result = false;
                break;
        }
        return result;
    }
}
