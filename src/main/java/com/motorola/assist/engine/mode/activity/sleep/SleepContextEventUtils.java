/*
 * Stores the sleep start and end times in shared preferences, as separate hour and minute ints
 * under one key pair per TimeFrame. setTime skips unchanged values. Otherwise it stores the new
 * time and broadcasts a START or END update inside the package, which SleepContextEventService
 * turns into a state recheck. getTime fills in a default hour and minute 0 for keys that are
 * unset.
 */
package com.motorola.assist.engine.mode.activity.sleep;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.motorola.assist.ui.preference.Prefs;
import com.motorola.contextaware.common.util.Logger;

import java.util.HashMap;

public class SleepContextEventUtils implements SleepModeConsts {
    private static final String TAG = "SleepContextEventUtils";

    /**
     * Each constant names the preference keys for one end of the sleep window.
     */
    public enum TimeFrame {
        START("sleep_start_hour", "sleep_start_minute"),
        END("sleep_end_hour", "sleep_end_minute");
        
        private final String hourKey;
        private final String minuteKey;

        private TimeFrame(String hourKey, String minuteKey) {
            this.hourKey = hourKey;
            this.minuteKey = minuteKey;
        }

        public String getHourKey() {
            return this.hourKey;
        }

        public String getMinuteKey() {
            return this.minuteKey;
        }
    }

    public static void setTime(Context context, int hourOfDay, int minute, TimeFrame timeFrame) {
        HashMap<String, Integer> prevTime = getTime(context, timeFrame);
        // getTime always puts both keys, so the Integer values unbox without null, and the
        // comparison is by value.
        if (prevTime.get(timeFrame.hourKey) == hourOfDay && prevTime.get(timeFrame.minuteKey) == minute) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Incoming time same as prev time. Not setting time.");
            }
            return;
        }
        // The new time is stored before the broadcast, and apply() updates the in-memory
        // preferences at once, so the recheck reads the new time.
        storeTime(context, hourOfDay, minute, timeFrame);
        sendSleepTimeUpdated(context, timeFrame);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, timeFrame, ": ", "hour: ", hourOfDay, " minute: ", minute);
        }
    }

    public static HashMap<String, Integer> getTime(Context context, TimeFrame timeFrame) {
        SharedPreferences pref = Prefs.getPreferences(context);
        // START and END use different default hours, taken from SleepModeConsts.
        int defaultHour = timeFrame.equals(TimeFrame.START) ? DEFAULT_SLEEP_START_HOUR : DEFAULT_SLEEP_END_HOUR;
        HashMap<String, Integer> timeSetting = new HashMap(2);
        int hour = pref.getInt(timeFrame.hourKey, defaultHour);
        int minute = pref.getInt(timeFrame.minuteKey, 0);
        timeSetting.put(timeFrame.hourKey, hour);
        timeSetting.put(timeFrame.minuteKey, minute);
        return timeSetting;
    }

    private static void sendSleepTimeUpdated(Context context, TimeFrame timeFrame) {
        String action;
        if (timeFrame.equals(TimeFrame.START)) {
            action = "com.motorola.assist.intent.action.SLEEP_TIME_START_UPDATED";
        } else {
            action = "com.motorola.assist.intent.action.SLEEP_TIME_END_UPDATED";
        }
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Unlike setTime, this always writes and sends no update broadcast.
     */
    public static void resetTime(Context context) {
        storeTime(context, DEFAULT_SLEEP_START_HOUR, 0, TimeFrame.START);
        storeTime(context, DEFAULT_SLEEP_END_HOUR, 0, TimeFrame.END);
    }

    private static void storeTime(Context context, int hour, int min, TimeFrame timeFrame) {
        SharedPreferences.Editor editor = Prefs.getPreferences(context).edit();
        editor.putInt(timeFrame.hourKey, hour);
        editor.putInt(timeFrame.minuteKey, min);
        editor.apply();
    }
}
