/*
 * Enforces a cool-down between drive sessions using one preference timestamp. logLastEndTime
 * stores the current time when the drive mode model reports deactivated. isDriveAllowed refuses a
 * new start while fewer than DURATION_DEACTIVATE_THRESOLD_MINUTES whole minutes have passed since
 * then. reset writes 0, which all three methods read as no end recorded. Every method does
 * nothing, or allows, when the enabled flag is off.
 */
package com.motorola.assist.engine.mode.activity.drive;

import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.ModeModel;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.contextaware.common.util.Logger;

class DeactivateLogic implements DriveModeConsts {
  /**
   * The flag defaults to true, so the logic is active until the capability check stores false.
   */
  static final boolean isEnabled(Context appContext) {
    boolean enableDeactivateLogic =
        Prefs.getPreferences(appContext).getBoolean(KEY_DEACTIVATE_LOGIC_ENABLED, true);
    return enableDeactivateLogic;
  }

  static final void reset(Context appContext) {
    if (isEnabled(appContext)) {
      SharedPreferences pref = Prefs.getPreferences(appContext);
      SharedPreferences.Editor ed = pref.edit();
      ed.putLong(KEY_LAST_DRIVE_END_TIME, 0);
      ed.apply();
      if (Logger.DEVELOPMENT) Logger.d(TAG, "resetDeactivateLogic");
    }
  }

  static final void logLastEndTime(Context appContext) {
    if (isEnabled(appContext)) {
      SharedPreferences pref = Prefs.getPreferences(appContext);
      ModeModel model = ModeModel.get(appContext.getContentResolver(), DriveMode.KEY);
      int status = model.getStatus();
      long lastEndTime = pref.getLong(KEY_LAST_DRIVE_END_TIME, 0);
      if (Logger.DEVELOPMENT) Logger.d(TAG, "status: " + status + " lastEndTime: " + lastEndTime);
      // Deactivated: the mode has ended
      if (status == AssistContract.Mode.STATUS_DEACTIVATED && lastEndTime == 0) {
        SharedPreferences.Editor ed = pref.edit();
        ed.putLong(KEY_LAST_DRIVE_END_TIME, System.currentTimeMillis());
        ed.apply();
        if (Logger.DEVELOPMENT)
          Logger.d(TAG, "Drive end time logged at " + System.currentTimeMillis());
      }
    }
  }

  static final boolean isDriveAllowed(Context appContext) {
    boolean allow = true;
    if (isEnabled(appContext)) {
      SharedPreferences pref = Prefs.getPreferences(appContext);
      long lastMode = pref.getLong(KEY_LAST_DRIVE_END_TIME, 0);
      if (lastMode > 0) {
        long curTimeInMillis = System.currentTimeMillis();
        long diffInMinutes = (curTimeInMillis - lastMode);
        // A zero or negative difference, such as after the clock moves backwards, skips the check
        // and allows the start.
        if (diffInMinutes > 0) {
          // Integer division truncates: 270000 ms gives 4 minutes, below 5, so the start is
          // refused; 300000 ms gives 5 and is allowed.
          diffInMinutes = (diffInMinutes / 1000 / 60);
          if (diffInMinutes < DURATION_DEACTIVATE_THRESOLD_MINUTES) {
            allow = false;
            Logger.w(
                TAG,
                "Not starting drive mode as previous drive"
                    + "was ended less then thresold diff : "
                    + diffInMinutes);
          }
        }
      }
    }
    return allow;
  }
}
