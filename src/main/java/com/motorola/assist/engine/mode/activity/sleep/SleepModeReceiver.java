/*
 * Mode receiver for sleep mode that supplies its log tag and the "sleep" key; SleepMode lists this
 * class in getModeReceivers.
 */
package com.motorola.assist.engine.mode.activity.sleep;

import com.motorola.assist.engine.mode.AbstractModeReceiver;

public class SleepModeReceiver extends AbstractModeReceiver {
    private static final String TAG = "SleepModeReceiver";

    protected String getTag() {
        return TAG;
    }

    protected String getModeKey() {
        return "sleep";
    }
}
