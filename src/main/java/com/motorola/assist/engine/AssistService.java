/*
 * IntentService that sends each incoming action to the matching ModeActionController method on its
 * worker thread. A flag in shared preferences decides whether an APP_STARTED intent runs
 * first-time initialisation or the normal start path. Unrecognised actions are logged, and
 * failures are caught so one bad intent does not stop later ones.
 */
package com.motorola.assist.engine;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.contextaware.common.util.Logger;

public class AssistService extends IntentService {
	private static final String TAG = "AssistService";
	private static final String PREF_KEY_APP_INIT_COMPLETED = "app_init_completed";
		
	public AssistService() {
		super(AssistService.class.getSimpleName());
		// With redelivery turned on, the system starts the service again with the same intent if
		// the process is killed before onHandleIntent returns.
		setIntentRedelivery(true);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    // Catching Throwable logs any failure from the controller instead of letting it crash the
	    // service's worker thread.
	    try {
	        doHandleIntent(intent);
	    } catch (Throwable t) {
	        Logger.e(TAG, t, " Error handling intent: ", intent);
	    }
	}
	
	private void doHandleIntent(Intent intent) {
		final Context ctx = getApplicationContext();
		
		final String action = intent.getAction();
		if(Logger.DEVELOPMENT) Logger.d(TAG, "onHandleIntent: ", action);
		if("com.motorola.assist.intent.action.APP_STARTED".equals(action)) {
			// On the first APP_STARTED, onAppInit runs and only then is the flag saved. If init
			// throws, the flag stays false, and the next APP_STARTED tries init again.
			if (isAppInitCompleted()) {
				ModeActionController.getInstance(ctx).onAppStarted(intent);
			} else {
				ModeActionController.getInstance(ctx).onAppInit(intent);
				updateAppInitCompleted();
			}
		} else if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			ModeActionController.getInstance(ctx).onBootCompleted(intent);
		} else if("com.motorola.assist.intent.action.DEACTIVATE_MODE".equals(action)) {
			// The mode to deactivate comes from the intent's MIME type, not from its extras.
			ModeActionController.getInstance(ctx).deactivateMode(ModeHelper.getDeactivateModeTypeFromMime(intent.getType()));
		} else if("com.motorola.assist.intent.action.REFRESH_MODE".equals(action)) {
			ModeActionController.getInstance(ctx).refreshModeState(intent);
		} else if("com.motorola.assist.intent.action.RECONFIGURE_MODE".equals(action)) {
			ModeActionController.getInstance(ctx).reconfigureMode(intent);
		} else if("com.motorola.assist.intent.action.ENABLE_ACTION".equals(action)) {
			ModeActionController.getInstance(ctx).enableAction(intent);
		} else if("com.motorola.assist.intent.action.DISABLE_ACTION".equals(action)) {
			ModeActionController.getInstance(ctx).disableAction(intent);
		} else if("com.motorola.assist.intent.action.APP_OPT_IN_CHANGED".equals(action)) { 
			ModeActionController.getInstance(ctx).onAppOptInChanged(intent);
		} else if("com.motorola.assist.intent.action.LOCATION_REMOVED".equals(action)) { 
			ModeActionController.getInstance(ctx).onLocationRemoved(intent);
		} else {
			Logger.w(TAG, "Unknown intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));
		}
	}
	
	private boolean isAppInitCompleted() {
		SharedPreferences prefs = Prefs.getPreferences(getApplicationContext());
		// Returns false until updateAppInitCompleted has been called once.
		return prefs.getBoolean(PREF_KEY_APP_INIT_COMPLETED, false);
	}
	
	private void updateAppInitCompleted() {
		SharedPreferences prefs = Prefs.getPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_KEY_APP_INIT_COMPLETED, true);
		// commit writes synchronously, which is acceptable here because the call runs on the
		// IntentService worker thread.
		editor.commit();
	}
}
