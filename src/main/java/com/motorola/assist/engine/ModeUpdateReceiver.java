/*
 * Relays boot-completed, deactivate-mode and opt-in-changed broadcasts to AssistService by copying
 * the received intent, which keeps its action and extras, and retargeting the copy at the service
 * class; any other action is only logged in its intent-URI form.
 */
package com.motorola.assist.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class ModeUpdateReceiver extends BroadcastReceiver {

	private static final String TAG = "ModeUpdateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "onReceive: ", action);
		}

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)
				|| ModeActionController.ACTION_DEACTIVATE_MODE.equals(action)
		        || ModeActionController.ACTION_APP_OPT_IN_CHANGED.equals(action)) {
			Intent serviceIntent = new Intent(intent);
			serviceIntent.setClass(context, AssistService.class);
			context.startService(serviceIntent);
		} else {
			Logger.w(TAG, "Unhandled intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));
		}
	}
}
