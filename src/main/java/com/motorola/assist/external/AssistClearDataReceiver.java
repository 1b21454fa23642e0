/*
 * Forwards a clear-data broadcast to two services so that location data and the unlock action can
 * each clear their own state. onReceive starts LocationService first and then UnlockActionService,
 * each with a copy of the received intent.
 */
package com.motorola.assist.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.actions.unlock.UnlockAction;
import com.motorola.assist.actions.unlock.UnlockActionService;
import com.motorola.assist.location.LocationService;
import com.motorola.contextaware.common.util.Logger;

/**
 * Every received intent goes to LocationService and UnlockActionService, whatever its action.
 */
public class AssistClearDataReceiver extends BroadcastReceiver implements CEConsts {

    /**
     * Holds the same string as CEConsts.ACTION_CLEAR_DATA.
     */
    public static final String ACTION_ASSIST_DATA_CLEARED = "com.motorola.context.CLEAR_DATA";

    private static final String TAG = "AssistClearDataReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "onReceive: ", intent.toUri(1));
		}
		clearLocationData(context, intent);
		clearUnlockAction(context, intent);
	}

	private void clearUnlockAction(Context context, Intent intent) {
		// A copy keeps the received action, data and extras, and only the target class is changed.
		Intent service = new Intent(intent);
		service.setClass(context, UnlockActionService.class);
		// Tells UnlockActionService which action the clear request is for.
		service.putExtra("com.motorola.assist.intent.extra.ACTION_KEY", UnlockAction.ACTION_KEY);
		context.startService(service);
	}

	private void clearLocationData(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClass(context, LocationService.class);
		context.startService(service);
	}
}
