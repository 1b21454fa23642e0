/*
 * Hooks the shared action-receiver base up to the auto SMS action, supplying only the service
 * class to start and the log tag.
 */
package com.motorola.assist.actions.autosms;

import com.motorola.assist.actions.AbstractActionReceiver;

public class AutoSmsActionReceiver extends AbstractActionReceiver {
	private static final String TAG = "AutoSmsActionReceiver";

	@Override
	protected Class<?> getActionService() {
		return AutoSmsActionService.class;
	}

	@Override
	protected String getTag() {
		return TAG;
	}
}
