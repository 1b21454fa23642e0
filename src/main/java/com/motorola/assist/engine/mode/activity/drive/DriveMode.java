/*
 * Drive mode, driven by the context engine (CE) through broadcasts and content provider queries. A
 * subscribe request sends a gps or gpsbt config, picked from CE capabilities and the Bluetooth
 * opt-in. That config is saved so later state lookups and the cancel request use the same one.
 * Context-change and current-state intents are mapped to startMode or endMode. Starts are gated by
 * DeactivateLogic unless the last reported source is docked. getAndSaveCEConfigs stores the
 * capabilities in preferences, where getModeConfig and DeactivateLogic.isEnabled read them.
 */
package com.motorola.assist.engine.mode.activity.drive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.assist.engine.mode.AbstractMode;
import com.motorola.assist.engine.mode.AbstractModeOpContext;
import com.motorola.assist.external.CEConsts;
import com.motorola.assist.external.GpsProvidersChangedReceiver;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.contextaware.common.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Drive mode.
 */
public class DriveMode extends AbstractMode implements DriveModeConsts, CEConsts {
	/* Singleton */
	private static final Object sLock = new Object();
	/**
	 * Created lazily under sLock. The first caller's context is the one kept, and later context
	 * arguments are ignored.
	 */
	private static DriveMode sInstance;
	
	/** Mode key */
	public static final String KEY = "driving";
	
	/** {@linkplain DriveModeReceiver} */
	private static final Class<?>[] sDriveReceivers = new Class<?>[]{
		DriveModeReceiver.class,
	};

	/** Drive source. CE */
	private String mDriveSource;
	
	/** Prevent direct instantiation */
	private DriveMode(Context context) {
		super(context);
	}
	
	/**
	 * @return Singleton instance
	 */
	public static DriveMode getInstance(Context context) {
		synchronized (sLock) {
			if (sInstance == null) {
				sInstance = new DriveMode(context);
			}
		}
		return sInstance;
	}
	
	/**
	 * A key identifying this mode.
	 * 
	 * @return The key
	 */
	protected String getModeKey() {
		return KEY;
	}

    @Override
    protected boolean isModeSupported() {
        
        // Each support check queries the CE and rewrites the capability preferences before
        // ModeHelper is asked.
        getAndSaveCEConfigs();
        
        if (ModeHelper.isDriveSupported(mContext)) {
            return true;
        } else {
            return false;
        }
        
        
    }
	
	/**
	 * An array containing the {@link AbstractModeReceiver} derivations related to this mode
	 */
	@Override
	protected Class<?>[] getModeReceivers() {
		return sDriveReceivers;
	}

	@Override
	protected String getModeConfig() {
		// Defaults to the gps config. It switches to gpsbt only when the CE listed it (stored
		// flag, default false) and the user has not opted out of Bluetooth (default true).
		String configName = "VehicleConfig=gps;Version=1.0";
		SharedPreferences pref = Prefs.getPreferences(mContext);
		boolean btDriveSupported = pref.getBoolean(KEY_DRIVE_BT_SUPPORTED, false);
		boolean btOptIn = pref.getBoolean(KEY_BT_OPT_IN, true);
		if (btDriveSupported && btOptIn) {
			configName = "VehicleConfig=gpsbt;Version=2.0";
		}
		if (Logger.DEVELOPMENT) Logger.d(TAG, "btDrive: " + btDriveSupported + " BT opt-in: " + btOptIn
				+ " config: " + configName);
		return configName;
	}

	/**
	 * Handles context change and current state intents from the context engine.
	 */
	@Override
	protected void refreshState(AbstractModeOpContext opContext, Intent intent) {
		String action = intent.getAction();
		
		if (Logger.DEVELOPMENT) Logger.d(TAG, "Refresh state, intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));
		if (("com.motorola.context.CONTEXT_CHANGE").equals(action)) {
			HashMap<String, String> configStateMap = (HashMap<String, String>)intent.getSerializableExtra("com.motorola.context.states");
			if (Logger.DEVELOPMENT) Logger.d(TAG, "Context change, drive config state map: ", configStateMap);
			if ((configStateMap != null) && (!configStateMap.isEmpty())) {
				// The state is read under the key of the last subscribed config. If that entry is
				// missing, for example a gpsbt subscription answered only under the gps key, the
				// gps v1 entry is used.
				String driveState = configStateMap.get(getLastDriveConfig());
				if (driveState == null) {
					driveState = configStateMap.get("VehicleConfig=gps;Version=1.0");
				}
				// The source is stored even when no drive state was found. A null state then only
				// logs a warning in updateMode.
				setDriveSource(configStateMap.get("Source"));
				updateMode(opContext, driveState);
			} else {
				Logger.e(TAG, "Empty config state map received");
			}
		} else if (("com.motorola.context.CURRENT_STATE").equals(action)) {
			// A current-state reply carries one state string rather than a map, so the stored
			// drive source keeps its previous value.
			String category = intent.getStringExtra("com.motorola.context.engine.intent.extra.STATE");
			updateMode(opContext, category);
		} else {
			Logger.w(TAG, "Unhandled intent: " + action);
		}
	}

	@Override
	protected void reconfigure(Intent intent) {
		String action = intent.getAction();
		if ("com.motorola.context.engine.INIT_COMPLETE".equals(action)) {
			String version = intent.getStringExtra("version");
			if (Logger.DEVELOPMENT) Logger.d(TAG, "Reconfigure action: ", action, ", engineVersion: ", version);
			// A missing version marks a CE too old to report capabilities, so the stored
			// preferences are left as they were.
			retrieveCapabilities(version);
		} else {
			Logger.w(TAG, "Unhandled reconfigure intent: ", action);
		}
	}
	
	@Override
	protected void sendDeactivateFeedback() {
		// Tells the CE the user is not driving, as a feedback map with type im_not_driving. Only
		// receivers holding the context permission get it.
		Intent intent = new Intent("com.motorola.context.engine.REQUEST");
		intent.putExtra("com.motorola.context.engine.intent.extra.PUBLISHER_KEY", "com.motorola.context.publisher.InVehicle");
		intent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER_PACKAGE", mContext.getPackageName());
		intent.putExtra("com.motorola.context.engine.intent.extra.EVENT", "feedback");
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("type", "im_not_driving");
		intent.putExtra("com.motorola.context.engine.intent.extra.FEEDBACK", data);
		mContext.sendBroadcast(intent, "com.motorola.context.permission.CONTEXT");
		if (Logger.DEVELOPMENT) Logger.d(TAG, "Deactivate feedback sent");
	}
	
	@Override
	protected void requestContextChangeEvent(String type) {
		Intent intent = new Intent("com.motorola.context.engine.REQUEST");
		intent.putExtra("com.motorola.context.engine.intent.extra.EVENT", type);
		intent.putExtra("com.motorola.context.engine.intent.extra.PUBLISHER_KEY", "com.motorola.context.publisher.InVehicle");
		intent.putExtra("com.motorola.context.engine.intent.extra.REQUEST_ID", REQUEST_ID);
		intent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER", "com.motorola.context.CURRENT_STATE");
		intent.putExtra("com.motorola.context.engine.intent.extra.CONSUMER_PACKAGE", mContext.getPackageName());
		
		// On subscribe, the freshly computed config is saved and the GPS provider receiver is
		// enabled. On cancel, the saved config replaces it, so the cancel names what was
		// subscribed even if the opt-in changed since. Cancel also clears the stored end time and
		// disables that receiver.
		String config = getModeConfig();
		if ("subscribe".equals(type)) {
			setLastDriveConfig(config);
			AndroidUtils.setComponentEnabled(mContext, GpsProvidersChangedReceiver.class, true);
		} else if ("subscribe_cancel".equals(type)) {
			config = getLastDriveConfig();
			DeactivateLogic.reset(mContext);
			AndroidUtils.setComponentEnabled(mContext, GpsProvidersChangedReceiver.class, false);
		} else {
			Logger.e(TAG, "Invalid request type: ", type);
			// Any other type returns here, so no broadcast is sent.
			return;
		}
		intent.putExtra("com.motorola.context.engine.intent.extra.CONFIG", config);
		mContext.sendBroadcast(intent, "com.motorola.context.permission.CONTEXT");
		if (Logger.DEVELOPMENT) Logger.d(TAG, "Request drive mode context change event: ", intent.toUri(Intent.URI_INTENT_SCHEME));
	}

    @Override
    protected void endMode(AbstractModeOpContext opContext) {
        // This runs before the base class ends the mode. The end time is recorded only if the
        // stored model status already reads deactivated at this point.
        DeactivateLogic.logLastEndTime(mContext);
        super.endMode(opContext);
    }

    /*
* (non-Javadoc)
* @see com.motorola.assist.engine.mode.AbstractMode#startMode(com.motorola.assist.engine.mode.
* AbstractModeOpContext, java.lang.String)
*/
    @Override
    protected void startMode(AbstractModeOpContext opContext, String token) {
        // A docked source bypasses the cool-down. After the base start call, the stored end time
        // is cleared, so the next cool-down counts from the next end.
        if (isSourceContainsCardDock(getDriveSource())
                || DeactivateLogic.isDriveAllowed(mContext)) {
            super.startMode(opContext, token);
            DeactivateLogic.reset(mContext);
        }
    }
	private void setLastDriveConfig(String moduleName) {
		SharedPreferences pref = Prefs.getPreferences(mContext);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(KEY_LAST_DRIVE_CONFIG, moduleName);
		ed.apply();
		if (Logger.DEVELOPMENT) Logger.d(TAG, "Storing last config used with CE Subscription: "
				+ moduleName);
	}

	/**
	 * Before any subscription has been saved, the gps v1 config is assumed.
	 */
	private String getLastDriveConfig() {
		SharedPreferences pref = Prefs.getPreferences(mContext);
		String configName = pref.getString(KEY_LAST_DRIVE_CONFIG,
				"VehicleConfig=gps;Version=1.0");
		return configName;
	}
	
	private void setDriveSource(String driveSource) {
		// This is overwritten by each non-empty context-change map and may become null when the
		// map has no Source entry.
		mDriveSource = driveSource;
	}
	
	private String getDriveSource() {
		return mDriveSource;
	}
    
    private boolean isSourceContainsCardDock(String driveSource) {
        // Any source string containing the substring docked counts. Null or empty gives false.
        if (!TextUtils.isEmpty(driveSource)) {
            if (driveSource.contains("docked")) {
                return true;
            }
        }
        return false;
    }
	
	private void updateMode(AbstractModeOpContext opContext, String category) {
		if (Logger.DEVELOPMENT) Logger.d(TAG, "update mode: ", category);
		// InVehicle starts the mode with token drive_InVehicle. None ends it. Any other value,
		// including null, is only logged.
		if ("InVehicle".equals(category)) {
			startMode(opContext, DRIVE_TOKEN + category);
		} else if ("None".equals(category)) {
			endMode(opContext);
		} else {
			Logger.w(TAG, "Unhandled updateMode: ", category);
		}
	}
	
	private void retrieveCapabilities(String version) {
		if (version == null) {
			//Very old version of CE so not using latest features
			if (Logger.DEVELOPMENT) Logger.d(TAG," very old version of CE so not using latest features");
		} else {
			getAndSaveCEConfigs();
			if (Logger.DEVELOPMENT) Logger.d(TAG, "Drive supported: ", ModeHelper.isDriveSupported(mContext));
		}
	}

    private void getAndSaveCEConfigs() {
		Set<String> ceConfigs = getCEConfigs(mContext, URI_ENGINE);
		
		// An empty result still goes on to store false for both support flags below.
		if (ceConfigs.isEmpty()) {
			Logger.e(TAG, "No config available for Drive publisher:");
		}
		
		boolean enableDeactivateLogic = true;
		SharedPreferences pref = Prefs.getPreferences(mContext);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean(KEY_DRIVE_SUPPORTED, ceConfigs.contains("VehicleConfig=gps;Version=1.0"));
		ed.putBoolean(KEY_DRIVE_BT_SUPPORTED, ceConfigs.contains("VehicleConfig=gpsbt;Version=2.0"));
		// Local deactivate logic is switched on only when the CE does not advertise the
		// im_not_driving feedback.
		enableDeactivateLogic = isCESupportsDeactivateLogic(mContext, URI_ENGINE_FEEDBACK) ? false : true;
		ed.putBoolean(KEY_DEACTIVATE_LOGIC_ENABLED, enableDeactivateLogic);
		ed.apply();
	}
	
	private Set<String> getCEConfigs(Context context, Uri uri) {
		Set<String> ceConfigs = new HashSet<String>();
		Cursor cur = null;
		try {
			// Only rows whose publisher is the InVehicle publisher contribute configs. Any
			// exception is logged and the configs collected so far are returned.
			cur = context.getContentResolver().query(uri, null, null, null, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					if (cur.getString(cur.getColumnIndexOrThrow("publisher")).equals(
							"com.motorola.context.publisher.InVehicle")) {
						String config = cur.getString(cur.getColumnIndexOrThrow("config"));
						ceConfigs.add(config);
						if (Logger.DEVELOPMENT) Logger.d(TAG, "Config present: ", config);
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, e, "Error while querying CE: " + uri.toString());
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return ceConfigs;
	}
	
	private boolean isCESupportsDeactivateLogic(Context context, Uri uri) {
		Cursor cur = null;
		boolean supportsDeactivateLogic = false;
		try {
			// Stops at the first InVehicle row with im_not_driving feedback. A failed query or
			// missing column counts as unsupported.
			cur = context.getContentResolver().query(uri, null, null, null, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					if (cur.getString(cur.getColumnIndexOrThrow("publisher")).equals(
							"com.motorola.context.publisher.InVehicle")
							&& cur.getString(cur.getColumnIndexOrThrow("feedback")).equals(
									"im_not_driving")) {
						supportsDeactivateLogic = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, e," Older version of CE so Deactivate not supported");
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		if (Logger.DEVELOPMENT) Logger.d(TAG, "CE Supports deactivate logic :" + supportsDeactivateLogic);
		return supportsDeactivateLogic;
	}
}
