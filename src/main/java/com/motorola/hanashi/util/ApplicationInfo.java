/*
 * Reads this app's version name from the package manager for its own package name, falling back to
 * the text "unknown" if the package manager is missing, the package info is missing, or the
 * package cannot be found.
 */
package com.motorola.hanashi.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.motorola.contextaware.common.util.Logger;

/**
 * Utility to read Hanashi app information
 */
public class ApplicationInfo {

    private static final String TAG = "ApplicationInfo";

    /**
     * Get Application Version of this package.
     *
     * @return Application version
     */
    public static String getPackageVersion(Context context) {
        // Stays "unknown" unless a PackageInfo is returned. If it is returned, the version name is
        // copied as it stands, even when that name is null.
        String version = "unknown";
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo pi = pm.getPackageInfo(
                        context.getPackageName(), 0);
                if (pi != null) {
                    version = pi.versionName;
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Assist App Version: " + pi.versionName);
                    }
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Could not find the application version: " + e.getMessage());
        }
        return version;
    }
}
