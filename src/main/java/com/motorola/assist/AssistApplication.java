/*
 * On process start, the application sends an APP_STARTED intent to a service in its own package.
 * It also offers a static check that every feature the package's manifest marks as required is
 * present on the device. isAppCompatible reads the requested features through getRequiredFeatures,
 * then asks PackageManager about each required one and stops at the first missing feature.
 */
package com.motorola.assist;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.motorola.contextaware.common.util.Logger;

import java.util.Arrays;

public class AssistApplication extends Application {

    public static final String ACTION_APP_STARTED = "com.motorola.assist.intent.action.APP_STARTED";

    private static final String TAG = "AssistApplication";

    @Override
    public void onCreate() {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onCreate");
        super.onCreate();
        Intent intent = new Intent(ACTION_APP_STARTED);
        // Restricting the intent to this package means only a service declared by this app can be
        // resolved for it.
        intent.setPackage(getPackageName());
        startService(intent);
    }

    @Override
    public void onTerminate() {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onTerminate");
        super.onTerminate();
    }

    /**
     * Returns false as soon as one feature flagged required and having a name is missing. It
     * returns true when no features are listed, when package info cannot be read, or when all
     * required features exist. Entries with an empty name are skipped rather than treated as
     * missing.
     */
    public static final boolean isAppCompatible(Context appContext) {
        FeatureInfo[] requiredFeatures = getRequiredFeatures(appContext, appContext.getPackageName());
        if (Logger.DEVELOPMENT) Logger.d(TAG, "Required features: ", Arrays.toString(requiredFeatures));
        if (requiredFeatures != null) {
            PackageManager pkgManager = appContext.getPackageManager();
            for (int i = 0; i < requiredFeatures.length; i++) {
                // Features declared as optional do not carry FLAG_REQUIRED and are never checked
                // against the device.
                boolean isFeatureRequired = (requiredFeatures[i].flags & FeatureInfo.FLAG_REQUIRED) != 0;
                if (isFeatureRequired) {
                    String featureName = requiredFeatures[i].name;
                    if (!TextUtils.isEmpty(featureName) && !pkgManager.hasSystemFeature(featureName)) {
                        Logger.e(TAG, "Required feature ", featureName, " is not available");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns null when PackageManager is unavailable, when the package info is null or when the
     * package name is unknown. GET_CONFIGURATIONS is the flag that makes PackageInfo fill
     * reqFeatures.
     */
    private static final FeatureInfo[] getRequiredFeatures(Context appContext, String pkgName) {
        FeatureInfo[] features = null;
        try {
            PackageManager pkgManager = appContext.getPackageManager();
            if (pkgManager != null) {
                PackageInfo packageInfo = pkgManager.getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS);
                if (packageInfo != null) {
                    features = packageInfo.reqFeatures;
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.e(TAG, ex, "Error getting package info for: ", pkgName);
        }
        return features;
    }

}
