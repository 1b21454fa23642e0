/*
 * Receives broadcasts that enable or disable an action and passes them to AssistService. Any other
 * action is logged as an error and dropped.
 */
package com.motorola.assist.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class ActionUpdateReceiver extends BroadcastReceiver {
	private static final String TAG = "ActionUpdateReceiver";
	
		
	@Override
	public void onReceive(Context ctx, Intent intent) {
	    if (Logger.DEVELOPMENT) Logger.d(TAG, "onReceive, intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));
	    
	    String action = intent.getAction();
	    if ( "com.motorola.assist.intent.action.ENABLE_ACTION".equals(action) ||
	        "com.motorola.assist.intent.action.DISABLE_ACTION".equals(action)) {
	        // The copy keeps the original action, data and extras. setClass then makes it an
	        // explicit intent for AssistService, whose handler branches on the same action
	        // strings.
	        Intent newIntent = new Intent(intent);
            newIntent.setClass(ctx, AssistService.class);
            ctx.startService(newIntent);
        } else {
            Logger.e(TAG, "Unknown intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }
	}
}
