/*
 * Hooks the shared action-receiver base up to the resume music action, supplying only the service
 * class to start and the log tag.
 */
package com.motorola.assist.actions.resumemusic;

import com.motorola.assist.actions.AbstractActionReceiver;

public class ResumeMusicActionReceiver extends AbstractActionReceiver {
	private static final String TAG = "ResumeMusicActionReceiver";

	@Override
	protected Class<?> getActionService() {
		return ResumeMusicActionService.class;
	}

	@Override
	protected String getTag() {
		return TAG;
	}
}
