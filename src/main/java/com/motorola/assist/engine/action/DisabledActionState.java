package com.motorola.assist.engine.action;

import android.content.Context;

import com.motorola.assist.provider.ActionModel;

/**
 * An action status object for the DISABLED state.
 *
 */
class DisabledActionState extends AbstractActionState {

    DisabledActionState() {
        super(1);
    }

    @Override
    boolean handle(Context context, ActionModel actionModel) {
        int status = actionModel.getStatus();
        boolean result = true;
        // Any known status except disabled is accepted, including removed. Only an active action
        // needs stopping first. Unknown values are rejected.
        switch (status) {
            // Nothing is running to be stopped
            case 0: // removed
            case 2: // enabled
            case 3: // paused
                break;
            // Action should be stopped if it is active.
            case 5: // active
                ActionUtils.stopAction(context, actionModel);
                break;
            // Already disabled or unknown status
            case 1: // disabled
            default:
                result = false;
                break;
        }
        return result;

    }
}
