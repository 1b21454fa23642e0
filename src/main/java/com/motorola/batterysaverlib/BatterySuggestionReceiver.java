/*
 * Passes battery low broadcasts to BatterySaverService, starting the service with a copy of the
 * received intent; any other action is only logged as an error.
 */
package com.motorola.batterysaverlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class BatterySuggestionReceiver extends BroadcastReceiver{

	private static final String TAG = "BatterySuggestionReceiver";
	@Override
	public void onReceive(final Context context, final Intent intent) {
        Logger.d(TAG,"Received intent : ", intent.toUri(Intent.URI_INTENT_SCHEME));
		final String action = intent.getAction();

        if(Intent.ACTION_BATTERY_LOW.equals(action)){
        		// Copying keeps the action and extras, so the service gets the same battery low
        		// data the receiver got.
        		final Intent startServiceIntent = new Intent(intent);
        		startServiceIntent.setClass(context, BatterySaverService.class);
        		context.startService(startServiceIntent);
		}else{
			Logger.e(TAG, "Unknown intent: action: ", action);
		}
	}	
}
