/*
 * Base for location-driven modes that talk to the context engine by broadcast. Incoming subscribe
 * responses and context-state maps are checked against the subclass's getModeConfig string and,
 * when they match, turned into a state string passed to the subclass's updateMode. Outgoing
 * address-listening requests and user-cancel feedback carry that same config and reach only
 * receivers holding the context permission. A new learned location is announced only inside this
 * app. Whether a mode is supported depends on LocationContextEventUtils reporting location
 * capability in the context engine.
 */
package com.motorola.assist.engine.mode.location;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.engine.mode.AbstractMode;
import com.motorola.assist.engine.mode.AbstractModeOpContext;
import com.motorola.assist.location.LocationContextEventUtils;
import com.motorola.contextaware.common.util.Logger;

import java.util.HashMap;

public abstract class AbstractLocationMode extends AbstractMode {
    private static final String TAG = "AbstractLocationMode";

    /**
     * Implemented by each location mode to act on a state string: either the value taken from the
     * context-state map or the fixed DWELL sent by multipleSubscribersAction.
     */
    protected abstract void updateMode(AbstractModeOpContext modeOpContext, String state);

    protected AbstractLocationMode(Context context) {
        super(context);
    }

    protected boolean isModeSupported() {
        return LocationContextEventUtils.isCESupportsLocation(this.mContext);
    }

    /**
     * Acts only on the engine's INIT_COMPLETE action, and then does nothing beyond logging the
     * reported engine version; any other action is logged as unhandled.
     */
    protected void reconfigure(Intent intent) {
        String action = intent.getAction();
        if ("com.motorola.context.engine.INIT_COMPLETE".equals(action)) {
            String version = intent.getStringExtra("version");
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Reconfigure for: ", getModeKey(), ", CE engine ver: ", version);
            }
        } else {
            Logger.w(TAG, "Unhandled reconfigure intent: ", action);
        }
    }

    /**
     * Checks run in order and the first failing one stops processing: the CONFIG extra must equal
     * this mode's config, then EVENT, STATE and STATUS must be present, and STATUS must be
     * success. Only a subscribe_response with state IN acts; every other valid response is
     * ignored.
     */
    protected void processModeSubscribeAction(AbstractModeOpContext modeOpContext, Intent intent) {
        String event = intent.getStringExtra("com.motorola.context.engine.intent.extra.EVENT");
        String status = intent.getStringExtra("com.motorola.context.engine.intent.extra.STATUS");
        String state = intent.getStringExtra("com.motorola.context.engine.intent.extra.STATE");
        String receivedConfig = intent.getStringExtra("com.motorola.context.engine.intent.extra.CONFIG");
        String myConfig = getModeConfig();
        if (receivedConfig == null || !receivedConfig.equals(myConfig)) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, receivedConfig == null ? "CE Config field missing" : "Not a subscribe/unsubscribe response for " + myConfig);
            }
        } else if (event == null) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "CE Event field missing.");
            }
        } else if (state == null) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "CE " + event + " state field missing.");
            }
        } else if (status == null || !status.equals("success")) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, status == null ? "CE Status field missing" : "CE " + event + " Request failed");
            }
        } else if (event.equals("subscribe_response") && state.equals("IN")) {
            multipleSubscribersAction(modeOpContext);
        }
    }

    /**
     * The states extra maps config strings to states. An entry for this mode's own config wins;
     * otherwise the all-configs geofence entry is used, so a map holding only that key with value
     * DWELL still calls updateMode with DWELL. A null or empty map, or one with neither key, is
     * logged and ignored.
     */
    protected void processContextChange(AbstractModeOpContext modeOpContext, Intent intent) {
        HashMap<String, String> configStatesMap = (HashMap) intent.getSerializableExtra("com.motorola.context.states");
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Context change, " + getModeKey() + " config state map: ", configStatesMap);
        }
        if (configStatesMap == null || configStatesMap.isEmpty()) {
            Logger.e(TAG, "No " + getModeKey() + " state info in refresh state");
            return;
        }
        String modeConf = getModeConfig();
        if (configStatesMap.containsKey(modeConf)) {
            updateMode(modeOpContext, configStatesMap.get(modeConf));
        } else if (configStatesMap.containsKey("Geofence=AllConfigs;Version=1.0")) {
            updateMode(modeOpContext, configStatesMap.get("Geofence=AllConfigs;Version=1.0"));
        } else {
            Logger.e(TAG, "No " + getModeKey() + " state for " + configStatesMap);
        }
    }

    /**
     * Reached from a successful subscribe response with state IN, and treats the mode as dwelling;
     * it is protected and non-final, so subclasses can override it.
     */
    protected void multipleSubscribersAction(AbstractModeOpContext modeOpContext) {
        updateMode(modeOpContext, "DWELL");
    }

    /**
     * Builds a context-engine request to the location publisher with the given action and request
     * id, tagged with this mode's config and the app's package name.
     */
    protected void modifyAddressListening(String requestAction, String requestId) {
        String config = getModeConfig();
        Intent addressListeningIntent = new Intent("com.motorola.context.engine.REQUEST");
        addressListeningIntent.putExtra("com.motorola.context.engine.intent.extra.EVENT", requestAction);
        addressListeningIntent.putExtra("com.motorola.context.engine.intent.extra.PUBLISHER_KEY", "com.motorola.context.publisher.location");
        addressListeningIntent.putExtra("com.motorola.context.engine.intent.extra.REQUEST_ID", requestId);
        addressListeningIntent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER", "com.motorola.context.location.subscribe");
        addressListeningIntent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER_PACKAGE", this.mContext.getPackageName());
        addressListeningIntent.putExtra("com.motorola.context.engine.intent.extra.CONFIG", config);
        this.mContext.sendBroadcast(addressListeningIntent, "com.motorola.context.permission.CONTEXT");
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "modifyAddressListening, config: ", config, ", event: ", requestAction, ", requestId: ", requestId);
        }
    }

    /**
     * Tells the location publisher that the user cancelled this mode's config, sending a map of
     * type and config in the FEEDBACK extra of a feedback event.
     */
    protected void sendDeactivateFeedback() {
        String config = getModeConfig();
        Intent feedbackIntent = new Intent("com.motorola.context.engine.REQUEST");
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.PUBLISHER_KEY", "com.motorola.context.publisher.location");
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER", "com.motorola.context.CURRENT_STATE");
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER_PACKAGE", this.mContext.getPackageName());
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.EVENT", "feedback");
        HashMap<String, String> feedbackData = new HashMap();
        feedbackData.put("type", "user_cancelled");
        feedbackData.put("config", config);
        feedbackIntent.putExtra("com.motorola.context.engine.intent.extra.FEEDBACK", feedbackData);
        this.mContext.sendBroadcast(feedbackIntent, "com.motorola.context.permission.CONTEXT");
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "user cancelled location sent to CE for config : ", config);
        }
    }

    /**
     * Asks components inside this app to confirm the location for this mode's config through a
     * CONFIRM_LOCATION broadcast limited to the package.
     */
    protected void onNewLearnedLocation() {
        String config = getModeConfig();
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "newLearnedLocation: ", config);
        }
        Intent newLearnedLocationIntent = new Intent("com.motorola.assist.intent.action.CONFIRM_LOCATION");
        newLearnedLocationIntent.putExtra("com.motorola.context.engine.intent.extra.CONFIG", config);
        newLearnedLocationIntent.setPackage(this.mContext.getPackageName());
        this.mContext.sendBroadcast(newLearnedLocationIntent);
    }
}
