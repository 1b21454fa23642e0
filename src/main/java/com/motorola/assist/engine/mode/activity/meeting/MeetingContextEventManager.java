/*
 * Turns calendar state into meeting mode start and end broadcasts and keeps a self-rescheduling
 * wake-up alarm. subscribe enables both receivers and runs an immediate check. Each
 * checkEventsAndNotify asks CalendarManager for in-progress meetings, sets one alarm two seconds
 * after the next begin or end time, then broadcasts start or end. The alarm's intent reaches
 * MeetingContextEventReceiver, whose service calls checkEventsAndNotify again, so checks keep
 * chaining until unsubscribe cancels the alarm and disables the receivers.
 */
package com.motorola.assist.engine.mode.activity.meeting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.engine.mode.ModeUtils;
import com.motorola.assist.external.CEConsts;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

import java.util.Date;
import java.util.List;

public class MeetingContextEventManager implements MeetingModeConsts, CEConsts
{
    private static final Object sLock = new Object();

    private static MeetingContextEventManager sInstance;

    private final Context mContext;

    /**
     * End time of the last meeting that started the mode; reset on subscribe and unsubscribe.
     */
    private long mMeetingEndTime;

    public static MeetingContextEventManager getInstance(final Context context)
    {
        synchronized (sLock)
        {
            if (sInstance == null)
            {
                sInstance = new MeetingContextEventManager(context);
            }
        }
        return sInstance;
    }

    private MeetingContextEventManager(final Context context)
    {
        mContext = context;
        mMeetingEndTime = 0;
    }

    /**
     * The receivers are enabled before the first check, so provider changes and the alarm that
     * check schedules can be delivered.
     */
    void subscribe()
    {
        mMeetingEndTime = 0;
        AndroidUtils.setComponentEnabled(mContext, MeetingContextEventReceiver.class, true);
        AndroidUtils.setComponentEnabled(mContext, CalendarUpdateReceiver.class, true);
        checkEventsAndNotify();
    }

    /**
     * Stops the alarm chain and the forwarding receivers; no end broadcast is sent here.
     */
    void unsubscribe()
    {
        final AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        cancelPendingAlarm(am, getScheduledCheckAlarmIntent());
        AndroidUtils.setComponentEnabled(mContext, MeetingContextEventReceiver.class, false);
        AndroidUtils.setComponentEnabled(mContext, CalendarUpdateReceiver.class, false);
        mMeetingEndTime = 0;
    }

    /**
     * Broadcasts a meeting start inside this package, tagged with the meeting mime type and a
     * token naming the instance. It is sent on every check that finds a meeting, not only when the
     * meeting changes.
     */
    private void startMode(String token)
    {
        if (Logger.DEVELOPMENT)
        {
            Logger.d("MeetingMode", "startMode");
        }
        final Intent intent = new Intent("com.motorola.assist.context.CONTEXT_CHANGE");
        intent.setType(ModeUtils.getMimeTypeFromModeKey("meeting"));
        intent.putExtra("com.motorola.context.engine.intent.extra.STATE", "com.motorola.assist.mode.start");
        intent.putExtra("com.motorola.assist.mode.token", token);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private void endMode()
    {
        if (Logger.DEVELOPMENT)
        {
            Logger.d("MeetingMode", "endMode");
        }
        final Intent intent = new Intent("com.motorola.assist.context.CONTEXT_CHANGE");
        intent.setType(ModeUtils.getMimeTypeFromModeKey("meeting"));
        intent.putExtra("com.motorola.context.engine.intent.extra.STATE", "com.motorola.assist.mode.end");
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * getOngoingEvents must run before getNextCheckTime because it recomputes that value during
     * its scan. A value of 0 means no scan with meeting calendars has happened yet and falls back
     * to one day from now. Otherwise the alarm lands 2000 ms after the boundary: a meeting ending
     * at 11:00:00 triggers a check at 11:00:02, when it no longer counts as ongoing.
     */
    void checkEventsAndNotify()
    {
        final CalendarManager calendarMgr = CalendarManager.getInstance(mContext);
        final List<EventInfo> eventsList = calendarMgr.getOngoingEvents();
        final long nextCheckPointTime = calendarMgr.getNextCheckTime();

        // Schedule next check just after the next start/end event time
        final long nextCheckTimeCorrection = 2000; // 2s
        final long nextInstanceTime = (nextCheckPointTime == 0)
                ? System.currentTimeMillis() + 86400000L
                : nextCheckPointTime;

        scheduleNextCheck(nextInstanceTime
                + nextCheckTimeCorrection);
        notify(eventsList);

    }

    /**
     * With at least one event, starts the mode using the instance that ends last; with none or
     * null, ends the mode.
     */
    private void notify(final List<EventInfo> eventsList)
    {
        if (Logger.DEVELOPMENT)
        {
            Logger.d("MeetingMode", "Ongoing instances: ", eventsList);
        }

        if ((eventsList != null) && !eventsList.isEmpty())
        {
            final int size = eventsList.size();
            if (Logger.DEVELOPMENT)
            {
                Logger.d("MeetingMode", "Notify ongoing events, count: ", size);
            }

            // The strict > keeps the earliest index on ties: end times 11:00, 11:30, 11:30 select
            // index 1.
            long maxEndTime = eventsList.get(0).getEndTime();
            int maxIndex = 0;
            for (int i = 1; i < size; i++)
            {
                final long tempEndTime = eventsList.get(i).getEndTime();
                if (tempEndTime > maxEndTime)
                {
                    maxEndTime = tempEndTime;
                    maxIndex = i;
                }
            }

            final long newEndTime = eventsList.get(maxIndex).getEndTime();
            if (Logger.DEVELOPMENT)
            {
                Logger.d("MeetingMode", "mMeetingEndTime: "
                        + mMeetingEndTime
                        + " newEndTime: "
                        + newEndTime
                        + " maxIndex: "
                        + maxIndex);
            }

            // The token is "meeting" followed by the instance row id, for example "meeting42" for
            // id 42.
            final String token = "meeting" + eventsList.get(maxIndex).getId();
            startMode(token);
            mMeetingEndTime = newEndTime;
        }
        else
        {
            if (Logger.DEVELOPMENT)
            {
                Logger.d("MeetingMode", "Notify no events");
            }
            endMode();
        }
    }

    /**
     * Keeps at most one check alarm: any existing one is cancelled, then a new one is set for the
     * same intent with request code 0 and FLAG_CANCEL_CURRENT. RTC_WAKEUP fires at wall-clock time
     * and wakes the device.
     */
    private void scheduleNextCheck(final long nextCheckMillis)
    {
        final AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Cancel previous alarm in any case
        final Intent intent = getScheduledCheckAlarmIntent();
        cancelPendingAlarm(am, intent);

        // Schedule next alarm
        final PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (Logger.DEVELOPMENT)
        {
            Logger.d("MeetingMode", "Alarm scheduled for: ", new Date(nextCheckMillis));
        }
        am.set(AlarmManager.RTC_WAKEUP, nextCheckMillis, pending);
    }

    /**
     * FLAG_NO_CREATE only looks up an existing PendingIntent and returns null if none matches, so
     * cancelling never creates one.
     */
    private void cancelPendingAlarm(final AlarmManager am, final Intent intent)
    {
        final PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pending != null)
        {
            am.cancel(pending);
        }
    }

    /**
     * Scheduling and cancelling both build the intent here, so the action and target class match
     * and their PendingIntents refer to the same alarm.
     */
    private Intent getScheduledCheckAlarmIntent()
    {
        final Intent intent = new Intent("com.motorola.assist.intent.action.CALENDAR_SCHEDULED_CHECK")
                .setClass(mContext, MeetingContextEventReceiver.class);
        return intent;
    }
}
