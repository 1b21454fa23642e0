/*
 * Runs the home location mode as one shared instance built on AbstractLocationMode, which gets
 * this mode's key, CE config string and receiver list from the overrides below. refreshState sends
 * subscribe responses and context-change intents to the base class's processing. updateMode turns
 * each CE state value into an action: DWELL starts the mode with a "home_" token, exit-like values
 * end it, and REMOVED and LEARNED get their own handling. The GPS provider receiver is enabled
 * when address listening is requested and disabled again when deactivate feedback is sent.
 */
package com.motorola.assist.engine.mode.location.home;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.engine.AssistService;
import com.motorola.assist.engine.mode.AbstractModeOpContext;
import com.motorola.assist.engine.mode.location.AbstractLocationMode;
import com.motorola.assist.external.CEConsts;
import com.motorola.assist.external.GpsProvidersChangedReceiver;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

public class HomeMode extends AbstractLocationMode implements CEConsts {

	public static final String KEY = "home";
	private static final String HOME_TOKEN = "home_";

	private final static String TAG = "HomeMode";

	/**
	 * getModeReceivers returns this same array to each caller, so changing its contents affects
	 * every user of the home mode.
	 */
	public static final Class<?>[] sHomeReceivers = {
		HomeModeReceiver.class
	};

	private static final Object sLock = new Object();
	private static HomeMode sInstance;

	private static final String REQUEST_ID = "HomeRequestId";

	/**
	 * Only the first call builds the instance, and that first call's context is kept for the life
	 * of the process; the context given on any later call is ignored.
	 */
	public static HomeMode getInstance(Context context) {
		synchronized (sLock) {
			if (sInstance == null) {
				sInstance = new HomeMode(context);
			}
		}
		return sInstance;
	}

	private HomeMode(Context context) {
		super(context);
	}

	@Override
	protected String getModeKey() {
		return KEY;
	}

	@Override
	protected Class<?>[] getModeReceivers() {
		return sHomeReceivers;
	}

	@Override
	protected String getModeConfig() {
		return CONFIG_HOME;
	}

	@Override
	protected void refreshState(AbstractModeOpContext context, Intent intent) {

		if (Logger.DEVELOPMENT) {
			// Logs the whole intent as a URI, so extras show up in development logs.
			Logger.d(TAG, "refreshState intent: " + intent.toUri(1));
		}
		String action = intent.getAction();
		if (ACTION_CE_MODE_SUBSCRIBE.equals(action)) {
			processModeSubscribeAction(context, intent);
		} else if (ACTION_CE_CONTEXT_CHANGE.equals(action)) {
			processContextChange(context, intent);
		} else {
			// Any action other than the two CE actions is only logged and changes no state.
			Logger.w(TAG, "Unhandled intent: " + intent.toUri(1));
		}
	}

	@Override
	protected void requestContextChangeEvent(String requestID) {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "requestContextChangeEvent : " + requestID);
		}
		// Turned on before listening starts so that GPS provider changes are reported while the
		// home address is watched.
		AndroidUtils.setComponentEnabled(mContext, GpsProvidersChangedReceiver.class, true);

		modifyAddressListening(requestID, REQUEST_ID);
	}

    @Override
    protected void sendDeactivateFeedback() {
        // Undoes the enable done in requestContextChangeEvent before the base class sends its
        // feedback.
        AndroidUtils.setComponentEnabled(mContext, GpsProvidersChangedReceiver.class, false);
        super.sendDeactivateFeedback();
    }

	@Override
	protected void updateMode(AbstractModeOpContext context, String mode) {
		if (Logger.DEVELOPMENT) {
			Logger.d(TAG, "update mode: ", mode);
		}
		if (VALUE_DWELL.equals(mode)) {
			// The token joins the prefix and the value, so DWELL gives "home_DWELL".
			startMode(context, HOME_TOKEN + mode);
		} else if (VALUE_EXIT.equals(mode) || VALUE_CANCELLED.equals(mode)
                || VALUE_UPDATED.equals(mode) || VALUE_GEOFENCE_NOT_AVAILABLE.equals(mode)) {
			endMode(context);
		} else if (VALUE_REMOVED.equals(mode)) {
            // Unlike WorkMode, a removed home location does not end the mode here; AssistService
            // is started with the mode key so it can act on the removal.
            Intent intent = new Intent("com.motorola.assist.intent.action.LOCATION_REMOVED");
            intent.putExtra("com.motorola.assist.intent.extra.MODE_KEY", KEY);
            intent.setClass(mContext, AssistService.class);
            mContext.startService(intent);
        } else if (VALUE_LEARNED.equals(mode)) {
            onNewLearnedLocation();
        } else if (VALUE_ENTER.equals(mode)) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Not starting HOME mode yet. Waiting for DWELL event from CE.");
            }
		} else {
			Logger.w(TAG, "Unhandled updateMode: ", mode);
		}
	}
}
