package com.motorola.assist.engine.action;

import android.content.Context;

import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.AssistContract;

/**
 * An action status object for the ACTIVE state.
 * The action is considered active when it is taking effect.
 *
 */
class ActiveActionState extends AbstractActionState {

    ActiveActionState() {
        super(AssistContract.Action.STATUS_ACTIVE);
    }

    @Override
    boolean handle(Context context, ActionModel actionModel) {
        // Start the action; allowed only from the enabled or paused status
        int status = actionModel.getStatus();
        boolean result = false;
        // Only paused (3) or enabled (2) may become active. The start result is ignored, so true
        // means start was attempted.
        switch (status) {
            case AssistContract.Action.STATUS_PAUSED:
            case AssistContract.Action.STATUS_ENABLED:
                ActionUtils.startAction(context, actionModel);
                result = true;
                break;
        }
        return result;
    }
}
