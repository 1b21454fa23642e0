/*
 * Ties the generic mode receiver to drive mode by supplying its own log tag and DriveMode.KEY as
 * the mode key. DriveMode lists it as its only receiver.
 */
package com.motorola.assist.engine.mode.activity.drive;

import com.motorola.assist.engine.mode.AbstractModeReceiver;

/**
 * @see AbstractModeReceiver
 */
public class DriveModeReceiver extends AbstractModeReceiver {
	/** Debug identifier */
	private static final String TAG = "DriveModeReceiver";
	
	/* (non-Javadoc)
	 * @see com.motorola.assist.engine.mode.AbstractModeReceiver#getTag()
	 */
	@Override
	protected String getTag() {
		return TAG;
	}
	
	/**
	 * @see AbstractModeReceiver#getModeKey()
	 */
	@Override
	protected String getModeKey() {
		return DriveMode.KEY;
	}
}
