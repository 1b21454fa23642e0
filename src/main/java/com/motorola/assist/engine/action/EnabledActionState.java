package com.motorola.assist.engine.action;

import android.content.Context;

import com.motorola.assist.provider.ActionModel;

/**
 * An action status object for the ENABLED state.
 *
 */
class EnabledActionState extends AbstractActionState {

    EnabledActionState() {
        super(2);
    }

    @Override
    boolean handle(Context context, ActionModel actionModel) {
        int status = actionModel.getStatus();
        boolean result = true;
        // Disabled and paused are accepted with no side effect, and active is stopped first.
        // Removed actions can never be re-enabled.
        switch (status) {
            // Nothing is running to be stopped
            case 1: // disabled
            case 3: // paused
                break;
            // Action should be stopped if it is active.
            case 5: // active
                ActionUtils.stopAction(context, actionModel);
                break;
            // Edge cases
            case 0: // removed
            // Already enabled - skip update at all
            case 2: // enabled
            default:
                result = false;
                break;
        }
        return result;
    }
}
