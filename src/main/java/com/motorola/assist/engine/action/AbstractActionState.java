/*
 * Base of the per-status handlers built by ActionStateFactory; handle performs an action's move
 * into that status and returns whether the move is allowed.
 */
package com.motorola.assist.engine.action;

import android.content.Context;

import com.motorola.assist.provider.ActionModel;

abstract class AbstractActionState {
    private static final String TAG = AbstractActionState.class.getSimpleName();

    private final int mStatus;

    AbstractActionState(int state) {
        mStatus = state;
    }

    abstract boolean handle(Context context, ActionModel actionModel);
}
