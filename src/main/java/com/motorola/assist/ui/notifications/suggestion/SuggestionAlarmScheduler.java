/*
 * Arms and cancels one-shot alarms, one per ModeAdvertisement entry. Each alarm is set for the
 * next matching weekday and hour and is delivered as a broadcast to SuggestionsReceiver. The enum
 * serves as the schedule table. SuggestionManager calls setAllSuggestionAlarms on boot and on the
 * first opt-in, and calls cancelAllSuggestionAlarms on every opt-in change. Cancelling rebuilds
 * the same intent so that the platform finds the PendingIntent made earlier.
 */
package com.motorola.assist.ui.notifications.suggestion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.engine.mode.ModeUtils;
import com.motorola.contextaware.common.util.Logger;

import java.util.Calendar;
import java.util.Date;

/**
 * Schedules and cancels the weekly suggestion alarms
 */

public class SuggestionAlarmScheduler {

    private static final String TAG = "SuggestionAlarmScheduler";

    /**
     * Guards lazy creation of the singleton; the context from the first caller is kept for good.
     */
    private static final Object sLock = new Object();
    private static SuggestionAlarmScheduler sInstance;

    private final Context mContext;

    // time configuration
    static final int DRIVING_ADVERTISEMENT_HOUR = 17; // Monday
    static final int MEETING_ADVERTISEMENT_HOUR = 13; // Wednesday
    static final int SLEEPING_ADVERTISEMENT_HOUR = 21; // Friday
    static final int MINUTE_0 = 0;

    static final String ACTION_SUGGESTION_ALARM_FIRED = "com.motorola.assist.intent.action.SUGGESTION_ALARM_FIRED"; //$NON-NLS-1$

    /**
     * Mode keys here must equal the suggestion classes' KEY values, because SuggestionManager
     * passes them to SuggestionFactory. Day values are Calendar.DAY_OF_WEEK constants.
     */
    enum ModeAdvertisement {
        // Suggestion/advertisement schedule
            DRIVING("driving", Calendar.MONDAY, DRIVING_ADVERTISEMENT_HOUR),
            MEETING("meeting", Calendar.WEDNESDAY, MEETING_ADVERTISEMENT_HOUR),
            SLEEPING("sleep", Calendar.FRIDAY, SLEEPING_ADVERTISEMENT_HOUR);

        private final String modeKey;
        private final int day;
        private final int hour;

        ModeAdvertisement(String modeKey, int day, int hour) {
            this.modeKey = modeKey;
            this.day = day;
            this.hour = hour;
        }

        public String getModeKey() {
            return modeKey;
        }

        public int getDay() {
            return day;
        }

        public int getHour() {
            return hour;
        }
    }

    private SuggestionAlarmScheduler(Context context) {
        mContext = context;
    }

    public static SuggestionAlarmScheduler getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new SuggestionAlarmScheduler(context);
            }
        }
        return sInstance;
    }

    /**
     * Sets all suggestion alarms
     */
    void setAllSuggestionAlarms() {
        for (ModeAdvertisement targetModeAdvertisement : ModeAdvertisement.values()) {
            // find the next occurrence of the target day of week
            Calendar cal = Calendar.getInstance();
            int today = cal.get(Calendar.DAY_OF_WEEK);
            // Example: on a Wednesday (4), targeting Monday (2) gives -2, and adding 7 gives 5
            // days ahead. When the target is today the difference is 0 and becomes 7, so the alarm
            // lands a week later even if the hour is still to come.
            int numDaysToTargetDate = targetModeAdvertisement.getDay() - today;
            if (numDaysToTargetDate <= 0) {
                numDaysToTargetDate += 7;
            }
            // Adding to DAY_OF_MONTH rolls over into the next month or year as needed.
            cal.add(Calendar.DAY_OF_MONTH, numDaysToTargetDate);

            // Only hour and minute are replaced; seconds and milliseconds keep the current time's
            // values.
            cal.set(Calendar.HOUR_OF_DAY, targetModeAdvertisement.getHour());
            cal.set(Calendar.MINUTE, MINUTE_0);

            createSuggestionAlarm(targetModeAdvertisement.getModeKey(), cal.getTimeInMillis());
        }
    }

    void cancelAllSuggestionAlarms() {
        for (ModeAdvertisement targetModeAdvertisement : ModeAdvertisement.values()) {
            cancelSuggestionAlarm(targetModeAdvertisement.getModeKey());
        }
    }

    /**
     * Schedules the suggestion alarm for the given mode at the given time
     */
    private void createSuggestionAlarm(String modeKey, long time) {

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "createSuggestionAlarm for: ", modeKey, ", time: ", new Date(time));
        }
        Intent alarmIntent = new Intent(ACTION_SUGGESTION_ALARM_FIRED);
        alarmIntent.setClass(mContext.getApplicationContext(), SuggestionsReceiver.class);
        // add modeKey to differentiate pending intents
        alarmIntent.setType(ModeUtils.getMimeTypeFromModeKey(modeKey));

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this mode's type before making a
        // new one. Calling this twice therefore leaves one alarm per mode.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0,
                alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        // RTC is wall-clock time and does not wake the device; delivery waits until the device is
        // awake.
        alarmManager.set(AlarmManager.RTC, time, pendingIntent);
    }

    /**
     * Cancels the suggestion alarm for the given mode, if one is pending
     */
    private void cancelSuggestionAlarm(String modeKey) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "cancelSuggestionAlarm");
        }
        Intent alarmIntent = new Intent(ACTION_SUGGESTION_ALARM_FIRED);
        alarmIntent.setClass(mContext.getApplicationContext(), SuggestionsReceiver.class);
        // add modeKey to differentiate pending intents
        alarmIntent.setType(ModeUtils.getMimeTypeFromModeKey(modeKey));

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a mode that was
        // never scheduled is skipped.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0,
                alarmIntent, PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) mContext
                    .getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

}
