package com.motorola.assist.engine.action;

import android.content.Context;

import com.motorola.assist.provider.ActionModel;

/**
 * An action status object for the PAUSED state.
 * The action is paused when something prevented the action from taking effect.
 * 
 */
class PausedActionState extends AbstractActionState {

    PausedActionState() {
        super(3);
    }

    @Override
    boolean handle(Context context, ActionModel actionModel) {
        int status = actionModel.getStatus();
        boolean result = true;
        // Only enabled or active actions can be paused; active ones are stopped. Disabled or
        // removed actions can never become paused through conflict handling.
        switch (status) {
            // Nothing is running to be stopped
            case 2: // enabled
                break;
            // Action should be stopped if it is active.
            case 5: // active
                ActionUtils.stopAction(context, actionModel);
                break;
            // Edge cases
            case 0: // removed
            case 3: // paused
            case 1: // disabled
            default:
                result = false;
                break;
        }
        return result;
    }
}
