/*
 * Shared constants for drive mode: the log tag, the token prefix, the preference keys, the
 * subscription request id and the restart cool-down in minutes.
 */
package com.motorola.assist.engine.mode.activity.drive;

public interface DriveModeConsts {
	String TAG = "DriveMode";
	String DRIVE_TOKEN = "drive_";
	String KEY_DRIVE_SUPPORTED = "drive_supported";
	String KEY_DRIVE_BT_SUPPORTED = "drive_bt_supported";
	String KEY_BT_OPT_IN = "bt_opt_in";

	String REQUEST_ID = "DriveRequestId";
	String KEY_LAST_DRIVE_CONFIG = "last_subscribed_drive_config";
	
	String KEY_DEACTIVATE_LOGIC_ENABLED = "deactivate_logic_enabled";
	
	/**
	 * A stored value of 0 means no drive end is recorded.
	 */
	String KEY_LAST_DRIVE_END_TIME = "last_drive_end_time";
	int DURATION_DEACTIVATE_THRESOLD_MINUTES = 5; // 5 minutes
}
