package com.motorola.assist.engine.action;

import android.content.Context;

import com.motorola.assist.provider.ActionModel;

/**
 * An action status object for the REMOVED state.
 *
 */
class RemovedActionState extends AbstractActionState {

    RemovedActionState() {
        super(0);
    }

    @Override
    boolean handle(Context context, ActionModel actionModel) {
        int status = actionModel.getStatus();
        boolean result = true;
        // Any status except removed is accepted, and only an active action is stopped first.
        // Unknown values are rejected.
        switch (status) {
            case 3: // paused
            case 2: // enabled
            case 1: // disabled
                // Nothing is running to be stopped.
                break;
            // Action should be stopped.
            case 5: // active
                ActionUtils.stopAction(context, actionModel);
                break;
            // Edge cases
            case 0: // removed
            default:
                result = false;
                break;
        }
        return result;
    }
}
