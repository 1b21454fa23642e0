/*
 * Binds the shared mode receiver logic to the work mode by returning WorkMode.KEY and its own log
 * tag.
 */
package com.motorola.assist.engine.mode.location.work;

import com.motorola.assist.engine.mode.AbstractModeReceiver;

public class WorkModeReceiver extends AbstractModeReceiver {

    private final static String TAG = "WorkModeReceiver";

    @Override
    protected String getModeKey() {
        return WorkMode.KEY;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
