/*
 * Turns the action's start and stop into work for UnlockActionService: start sends the unlock
 * request and stop sends the lock request. Each request is an explicit service intent that carries
 * the caller's action key extra through unchanged. A single shared instance is created lazily
 * under a lock. Support is read from a boolean meta-data flag in the authentication package's
 * manifest, defaulting to false.
 */
package com.motorola.assist.actions.unlock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.motorola.assist.actions.AbstractAction;
import com.motorola.contextaware.common.util.Logger;

/**
 * A utility class to handle unlocking the device
 */
public class UnlockAction extends AbstractAction {
	private static final String TAG = "UnlockAction";

	public static final String ACTION_KEY = "com.motorola.assist.actions.unlock.home";

	protected static final String ACTION_LOCK_PHONE = "com.motorola.assist.actions.unlock.intent.action.LOCK_PHONE";

	protected static final String ACTION_UNLOCK_PHONE = "com.motorola.assist.actions.unlock.intent.action.UNLOCK_PHONE";

    private static final String MOT_AUTHENTICATION_PACKAGE_NAME = "com.motorola.authentication";
    private static final String MOT_AUTHENTICATION_TRUSTED_LOCATION_SUPPORTED_METADATA_TAG = "com.motorola.authentication.TRUSTED_LOCATIONS_FEATURE_V2_SUPPORTED";

	public static final String ACTION_CHECK_LOCK_CREATED = "com.motorola.assist.intent.action.CHECK_LOCK_CREATED";

	private static final Object sLock = new Object();

    protected UnlockAction(Context context) {
        super(context);
    }

	private static UnlockAction sInstance;

	/**
	 * The context given on the first call is the one kept by the shared instance.
	 */
	public static UnlockAction getInstance(Context context) {
		synchronized (sLock) {
			if (sInstance == null) {
				sInstance = new UnlockAction(context);
			}

			return sInstance;
		}
	}

    @Override
	protected int onStart(Intent intent) {
		if (Logger.DEVELOPMENT)Logger.d(TAG, "onStart");

		// setClass makes the intent explicit, so the action string only tells the service which
		// branch to run; the incoming intent must be non-null, because its action key extra is
		// read and passed through.
		Intent service = new Intent(ACTION_UNLOCK_PHONE);
		service.setClass(mContext, UnlockActionService.class);
        service.setPackage(mContext.getPackageName());
        service.putExtra("com.motorola.assist.intent.extra.ACTION_KEY",
                intent.getStringExtra("com.motorola.assist.intent.extra.ACTION_KEY"));
		mContext.startService(service);

		return 0;
	}

	@Override
	protected int onStop(Intent intent) {
		if (Logger.DEVELOPMENT)Logger.d(TAG, "onStop");

		Intent service = new Intent(ACTION_LOCK_PHONE);
		service.setClass(mContext, UnlockActionService.class);
        service.setPackage(mContext.getPackageName());
        service.putExtra("com.motorola.assist.intent.extra.ACTION_KEY",
                intent.getStringExtra("com.motorola.assist.intent.extra.ACTION_KEY"));
		mContext.startService(service);

		return 0;
	}

	@Override
	protected int onReset(Intent intent) {
		if (Logger.DEVELOPMENT)Logger.d(TAG, "onReset");

		return 0;
	}

	@Override
    protected boolean onSupported() {
        // Stays false on every failure path, so the action is reported unsupported when the
        // package is absent or exposes no meta-data.
        boolean isUnlockSupported = false;
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(
                    MOT_AUTHENTICATION_PACKAGE_NAME, PackageManager.GET_META_DATA);
            isUnlockSupported = info.metaData.getBoolean(MOT_AUTHENTICATION_TRUSTED_LOCATION_SUPPORTED_METADATA_TAG, false);
        } catch (PackageManager.NameNotFoundException e) {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "onSupported - Package name " + MOT_AUTHENTICATION_PACKAGE_NAME + " not found");
        } catch (NullPointerException e) {
             if (Logger.DEVELOPMENT) Logger.d(TAG, "onSupported - Null Exception");
        }
        return isUnlockSupported;
    }

	@Override
	protected void onHandleEvent(Intent intent) {
		// There is nothing to do.
	}


}
