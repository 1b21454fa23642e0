/*
 * Sends check-in action events through CheckinManager for three kinds of event: low battery, data
 * restriction and battery suggestion. Each pairs a fixed mode and description with the status the
 * caller passes. The version field is the version name of the smartrules2 package, not of this
 * app, or an empty string when that package cannot be found.
 */
package com.motorola.batterysaverlib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.motorola.checkin.CheckinManager;
import com.motorola.contextaware.common.util.Logger;

/**
 * 
 * Class used to log events for analytics purposes
 *
 */
public class AnalyticsHelper {

	private static final String TAG = "AnalyticsHelper";
	
	/**
	 * Status values meant for the status argument of the log methods.
	 */
	public static final String ANALYTICS_ACTION_STATUS_ACTIVE   = "ACTIVE";
	public static final String ANALYTICS_ACTION_STATUS_ENABLED   = "ENABLED";
	public static final String ANALYTICS_ACTION_STATUS_DISABLED  = "DISABLED";
	private static final String ANALYTICS_ACTION_DATA_RESTRICT_MODE  = "Child Rule Device for LBS";
	private static final String ANALYTICS_ACTION_DATA_RESTRICT_DESCRIPTION = "Child Rule for SmartSync Disable sync";
	private static final String ANALYTICS_ACTION_LOW_BATTERY_MODE = "Low Battery Action 1";
	private static final String ANALYTICS_ACTION_LOW_BATTERY_DESCRIPTION = "Low Battery Action 1";
	private static final String ANALYTICS_ACTION_BATTERY_SUGGESTION_MODE = "Low Battery Suggestion";
	private static final String ANALYTICS_ACTION_BATTERY_SUGGESTION_DESCRIPTION="Low Battery Suggestion";
	private static final String ASSIST_PACKAGE_NAME = "com.motorola.contextual.smartrules2";

	public static final void logLowBatteryEvent(final Context context, final String status) {
		
		// Concatenating with an empty string turns a null versionName into the text "null" instead
		// of passing null on.
		String version = "" + getApplicationVersion(context);
		CheckinManager.CheckInActionEvent(context, ANALYTICS_ACTION_LOW_BATTERY_MODE,
		                                  status, ANALYTICS_ACTION_LOW_BATTERY_DESCRIPTION, version);
	}
	
	public static final void logDataRestrictEvent(final Context context, final String status) {
		
		String version = "" + getApplicationVersion(context);
		CheckinManager.CheckInActionEvent(context, ANALYTICS_ACTION_DATA_RESTRICT_MODE,
		                                  status, ANALYTICS_ACTION_DATA_RESTRICT_DESCRIPTION, version);
	}
	
	public static final void logBatterySuggestionEvent(final Context context, final String status) {
		
		String version = "" + getApplicationVersion(context);
		CheckinManager.CheckInActionEvent(context, ANALYTICS_ACTION_BATTERY_SUGGESTION_MODE,
		                                  status, ANALYTICS_ACTION_BATTERY_SUGGESTION_DESCRIPTION, version);
	}
	
	/**
	 * Looks up the smartrules2 package with no extra flags and returns its versionName.
	 */
	private static String getApplicationVersion(final Context context) {
		
		PackageManager pm = context.getPackageManager();
		
		try {
			PackageInfo assist = pm.getPackageInfo(ASSIST_PACKAGE_NAME, 0);
			if(assist != null) {
				return assist.versionName;
			}
		} catch (final PackageManager.NameNotFoundException e) {
			// A missing package is logged and falls through to the empty string return.
			Logger.e(TAG, "Unable to retrieve package version for package:" + ASSIST_PACKAGE_NAME);
		}
		
		return "";
	}
}
