package com.motorola.assist.engine.mode;

import com.motorola.assist.provider.ModeModel;

/**
 * Carries the mode key through one operation. updateModeState calls onModeStateUpdated after the
 * model's status, token and start time change, and before the model is saved.
 */
public abstract class AbstractModeOpContext {
    private final String mModeKey;

    protected AbstractModeOpContext(String modeKey) {
        mModeKey = modeKey;
    }

    protected String getModeKey() {
        return mModeKey;
    }

    // Must be notified from mode on mode state updated
    protected abstract void onModeStateUpdated(ModeModel model);
}
