/*
 * Meeting-mode receiver that gives AbstractModeReceiver its log tag and the mode key "meeting",
 * the same key MeetingMode uses.
 */
package com.motorola.assist.engine.mode.activity.meeting;

import com.motorola.assist.engine.mode.AbstractModeReceiver;

public class MeetingModeReceiver extends AbstractModeReceiver {
    private static final String TAG = "MeetingModeReceiver";

    protected String getTag() {
        return TAG;
    }

    protected String getModeKey() {
        return "meeting";
    }
}
