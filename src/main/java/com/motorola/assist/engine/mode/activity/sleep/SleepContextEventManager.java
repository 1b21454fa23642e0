/*
 * Decides whether the current time falls inside the stored daily sleep window and broadcasts a
 * sleep-mode start or end to match. After each decision it sets one wakeup alarm for the next
 * boundary. When the alarm fires, SleepContextEventReceiver and SleepContextEventService call
 * updateCurrentState again, and that keeps the cycle going. subscribe enables the receiver and
 * runs the first check; unsubscribe cancels the alarm and disables the receiver.
 */
package com.motorola.assist.engine.mode.activity.sleep;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.engine.mode.ModeUtils;
import com.motorola.assist.external.CEConsts;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SleepContextEventManager implements SleepModeConsts, CEConsts {
    private static final int DECREMENT_CALENDAR_FIELD_VALUE = -1;
    private static final int INCREMENT_CALENDAR_FIELD_VALUE = 1;
    private static final String TAG = "SleepContextEventManager";
    private static SleepContextEventManager sInstance;
    private static final Object sLock = new Object();
    private final Context mContext;

    public static SleepContextEventManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new SleepContextEventManager(context);
            }
            return sInstance;
        }
    }

    private SleepContextEventManager(Context context) {
        this.mContext = context;
    }

    /**
     * The receiver is enabled before the check so that the alarm set by updateCurrentState can be
     * delivered.
     */
    void subscribe() {
        AndroidUtils.setComponentEnabled(this.mContext, SleepContextEventReceiver.class, true);
        updateCurrentState();
    }

    void unsubscribe() {
        cancelPendingAlarm(getAlarmIntent());
        AndroidUtils.setComponentEnabled(this.mContext, SleepContextEventReceiver.class, false);
    }

    /**
     * Sends the same CONTEXT_CHANGE form that MeetingMode.refreshState reads, with the sleep MIME
     * type, the start STATE and the token, limited to this package.
     */
    private void startMode(String token) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "startMode");
        }
        Intent intent = new Intent("com.motorola.assist.context.CONTEXT_CHANGE");
        intent.setType(ModeUtils.getMimeTypeFromModeKey("sleep"));
        intent.putExtra("com.motorola.context.engine.intent.extra.STATE", "com.motorola.assist.mode.start");
        intent.putExtra("com.motorola.assist.mode.token", token);
        intent.setPackage(this.mContext.getPackageName());
        this.mContext.sendBroadcast(intent);
    }

    private void endMode() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "endMode");
        }
        Intent intent = new Intent("com.motorola.assist.context.CONTEXT_CHANGE");
        intent.setType(ModeUtils.getMimeTypeFromModeKey("sleep"));
        intent.putExtra("com.motorola.context.engine.intent.extra.STATE", "com.motorola.assist.mode.end");
        intent.setPackage(this.mContext.getPackageName());
        this.mContext.sendBroadcast(intent);
    }

    /**
     * Cancels any pending alarm, builds today's start and end, and shifts them by a day so the
     * window is the current or next one. It then starts or ends the mode and sets the alarm for
     * the next boundary.
     */
    void updateCurrentState() {
        Intent alarmIntent = getAlarmIntent();
        cancelPendingAlarm(alarmIntent);
        HashMap<String, Integer> startTime = SleepContextEventUtils.getTime(this.mContext, SleepContextEventUtils.TimeFrame.START);
        int startHour = startTime.get(SleepContextEventUtils.TimeFrame.START.getHourKey());
        int startMin = startTime.get(SleepContextEventUtils.TimeFrame.START.getMinuteKey());
        HashMap<String, Integer> endTime = SleepContextEventUtils.getTime(this.mContext, SleepContextEventUtils.TimeFrame.END);
        int endHour = endTime.get(SleepContextEventUtils.TimeFrame.END.getHourKey());
        int endMin = endTime.get(SleepContextEventUtils.TimeFrame.END.getMinuteKey());
        long nowInMillis = Calendar.getInstance().getTimeInMillis();
        Calendar calSleepStart = getCalendarAt(startHour, startMin);
        Calendar calSleepEnd = getCalendarAt(endHour, endMin);
        long sleepStartTime = calSleepStart.getTimeInMillis();
        long sleepEndTime = calSleepEnd.getTimeInMillis();
        // A start and end that are nearly equal are treated as no sleep window: the mode ends and
        // no alarm is set.
        if (Math.abs(sleepEndTime - sleepStartTime) < MIN_SLEEP_DURATION_MILLIS) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Skip sleep mode, duration < minimum sleep duration of 1 minute.");
            }
            endMode();
            return;
        }
        // The window crosses midnight. Example, 23:00 to 07:00: at 02:00 the start moves back to
        // yesterday 23:00, so now is inside. At 15:00 the end moves to tomorrow 07:00, so now is
        // before the start.
        if (sleepEndTime < sleepStartTime) {
            if (nowInMillis < sleepEndTime) {
                // The add carries over month and year boundaries.
                calSleepStart.add(Calendar.DAY_OF_YEAR, DECREMENT_CALENDAR_FIELD_VALUE);
            } else {
                calSleepEnd.add(Calendar.DAY_OF_YEAR, INCREMENT_CALENDAR_FIELD_VALUE);
            }
        } else if (sleepEndTime < nowInMillis) {
            // Today's window has already passed, so the next one is tomorrow's. Example:
            // 13:00–15:00 checked at 16:00 becomes tomorrow 13:00–15:00.
            calSleepStart.add(Calendar.DAY_OF_YEAR, INCREMENT_CALENDAR_FIELD_VALUE);
            calSleepEnd.add(Calendar.DAY_OF_YEAR, INCREMENT_CALENDAR_FIELD_VALUE);
        }
        sleepStartTime = calSleepStart.getTimeInMillis();
        sleepEndTime = calSleepEnd.getTimeInMillis();
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Sleep start: ", new Date(sleepStartTime), ", end: ", new Date(sleepEndTime));
        }
        // The window is half-open, so being exactly at the end counts as outside. Outside the
        // window, the alarm is set for the next start.
        if (sleepStartTime > nowInMillis || nowInMillis >= sleepEndTime) {
            endMode();
            createAlarm(sleepStartTime, alarmIntent);
            return;
        }
        // The token comes from the window's start millis, so repeated checks in one night give the
        // same token and each night gets a new one.
        startMode("sleep_" + sleepStartTime);
        createAlarm(sleepEndTime, alarmIntent);
    }

    private void cancelPendingAlarm(Intent alarmIntent) {
        // FLAG_NO_CREATE gives null when no matching alarm exists. Request code 0 and the intent
        // must match createAlarm for the cancel to hit.
        PendingIntent pIntent = PendingIntent.getBroadcast(this.mContext, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (pIntent != null) {
            ((AlarmManager) this.mContext.getSystemService(Context.ALARM_SERVICE)).cancel(pIntent);
        }
    }

    private void createAlarm(long alarmTime, Intent alarmIntent) {
        // Request code 0 and the same intent give the same PendingIntent that cancelPendingAlarm
        // looks up, so only one sleep alarm exists at a time.
        PendingIntent pIntent = PendingIntent.getBroadcast(this.mContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) this.mContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntent);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Alarm time: ", new Date(alarmTime) + ", set for: ", alarmIntent);
        }
    }

    /**
     * The action plus explicit component identify the PendingIntent for both cancel and create;
     * extras are not part of that match.
     */
    private Intent getAlarmIntent() {
        Intent intent = new Intent("com.motorola.assist.intent.action.SLEEP_TIME_SCHEDULED_CHECK");
        intent.setClass(this.mContext, SleepContextEventReceiver.class);
        return intent;
    }

    /**
     * Today's date at the given hour and minute, with seconds and milliseconds cleared.
     */
    private static Calendar getCalendarAt(int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        return cal;
    }
}
