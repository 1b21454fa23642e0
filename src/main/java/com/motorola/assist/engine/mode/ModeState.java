/*
 * Base for the per-status states of a mode. Each subclass fixes its status code in the
 * constructor, and handle decides from the status being left which mode callbacks run, returning
 * false for an unaccepted previous status.
 */
package com.motorola.assist.engine.mode;

import com.motorola.contextaware.common.util.Logger;

abstract class ModeState {
    private static final String TAG = "ModeState";

    private final int mStatus;

    protected ModeState(int status) {
        mStatus = status;
    }

    protected final void enter() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Enter: ", mStatus);
        }
    }

    protected final void exit() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Exit: ", mStatus);
        }
    }

    protected abstract boolean handle(AbstractMode mode, int prevModeStatus);

    protected final int getStatus() {
        return mStatus;
    }
}
