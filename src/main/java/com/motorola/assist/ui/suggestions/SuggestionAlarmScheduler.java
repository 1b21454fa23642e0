/*
 * Schedules a one-shot alarm for each mode advertisement: driving on Monday at 17:00, meeting on
 * Wednesday at 13:00 and sleeping on Friday at 21:00, each at the next occurrence of that weekday.
 * Every alarm is a broadcast to SuggestionsReceiver, and the three intents differ only in the
 * mode's MIME type. That type keeps the alarms apart and lets the cancel path find each one again.
 * SuggestionManager calls setAllSuggestionAlarms on boot and on a first opt-in, and calls
 * cancelAllSuggestionAlarms on any opt-in change.
 */
package com.motorola.assist.ui.suggestions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.engine.mode.ModeUtils;
import com.motorola.contextaware.common.util.Logger;

import java.util.Calendar;

public class SuggestionAlarmScheduler {
    private static final String TAG = SuggestionAlarmScheduler.class.getSimpleName();

    /**
     * Every alarm broadcast carries this action; the receiving side reads the mode back from the
     * intent's type.
     */
    static final String ACTION_SUGGESTION_ALARM_FIRED = "com.motorola.assist.intent.action.SUGGESTION_ALARM_FIRED";

    private static SuggestionAlarmScheduler sInstance;
    private static final Object sLock = new Object();

    private final Context mContext;

    private SuggestionAlarmScheduler(Context ctx) {
        mContext = ctx;
    }

    /**
     * Lazily creates the single instance under sLock. The context from the first call is kept, and
     * later arguments are ignored.
     */
    public static SuggestionAlarmScheduler getInstance(Context ctx) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new SuggestionAlarmScheduler(ctx);
            }
        }

        return sInstance;
    }

    /**
     * Each constant pairs a mode key with a Calendar day-of-week and an hour. The number of
     * constants also sets SuggestionManager's limit on fired mode suggestions.
     */
    enum ModeAdvertisement {
        DRIVING(DrivingSuggestion.KEY, Calendar.MONDAY, DRIVING_ADVERTISEMENT_HOUR),
        MEETING(MeetingSuggestion.KEY, Calendar.WEDNESDAY, MEETING_ADVERTISEMENT_HOUR),
        SLEEPING(SleepingSuggestion.KEY, Calendar.FRIDAY, SLEEPING_ADVERTISEMENT_HOUR);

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

    static final int DRIVING_ADVERTISEMENT_HOUR = 17;
    static final int MEETING_ADVERTISEMENT_HOUR = 13;
    static final int SLEEPING_ADVERTISEMENT_HOUR = 21;
    static final int MINUTE_0 = 0;

    void setAllSuggestionAlarms() {
        // Worked example: on a Wednesday (4), the Monday (2) target gives -2, which becomes 5 days
        // ahead. On a Monday the same target gives 0, which becomes 7. So a same-day slot always
        // moves to next week, even if its hour has not passed.
        for (ModeAdvertisement targetModeAdvertisement : ModeAdvertisement.values()) {
            Calendar cal = Calendar.getInstance();
            int today = cal.get(Calendar.DAY_OF_WEEK);
            int targetDay = targetModeAdvertisement.getDay();
            int numDaysToTargetDate = targetDay - today;
            if (numDaysToTargetDate <= 0) {
                numDaysToTargetDate = numDaysToTargetDate + 7;
            }
            // Adding days rolls correctly across month and year ends; the hour and minute are then
            // set on the target date.
            cal.add(Calendar.DATE, numDaysToTargetDate);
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

    private void createSuggestionAlarm(String modeKey, long time) {
        Logger.d(TAG, "createSuggestionAlarm", " time: ", time);

        Intent alarmIntent = new Intent(ACTION_SUGGESTION_ALARM_FIRED);
        alarmIntent.setClass(mContext.getApplicationContext(), SuggestionsReceiver.class);
        alarmIntent.setType(ModeUtils.getMimeTypeFromModeKey(modeKey));
        // All modes use request code 0. Their distinct MIME types make the intents unequal, so
        // FLAG_CANCEL_CURRENT replaces only this mode's earlier alarm.
        PendingIntent sender = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC fires on wall-clock time but does not wake a sleeping device; delivery waits until
        // the device wakes.
        alarmManager.set(AlarmManager.RTC, time, sender);
    }

    private void cancelSuggestionAlarm(String modeKey) {
        Logger.d(TAG, "cancelSuggestionAlarm");

        Intent alarmIntent = new Intent(ACTION_SUGGESTION_ALARM_FIRED);
        // Must match the intent used in createSuggestionAlarm to find the pending alarm
        alarmIntent.setClass(mContext.getApplicationContext(), SuggestionsReceiver.class);
        alarmIntent.setType(ModeUtils.getMimeTypeFromModeKey(modeKey));
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when no matching alarm
        // exists, and in that case nothing is cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }
}
