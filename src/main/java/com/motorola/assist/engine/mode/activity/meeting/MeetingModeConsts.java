/*
 * Constants shared by the meeting-mode classes that implement this interface: intent actions, the
 * log tag and a scheduled-check delay in milliseconds.
 */
package com.motorola.assist.engine.mode.activity.meeting;

public interface MeetingModeConsts {
    public static final String ACTION_CALENDAR_CONFIG_CHANGED = "com.motorola.assist.intent.action.CALENDAR_CONFIG_CHANGED";
    public static final String ACTION_CALENDAR_SCHEDULED_CHECK = "com.motorola.assist.intent.action.CALENDAR_SCHEDULED_CHECK";
    public static final int SCHEDULED_CHECK_DELAY_MILLIS = 2000;
    public static final String TAG = "MeetingMode";
}
