/*
 * Runs meeting checks one intent at a time on the IntentService worker thread, dispatching by
 * action to the shared MeetingContextEventManager. Engine REQUEST intents subscribe or cancel
 * depending on the EVENT extra, and other REQUEST extras are ignored without logging. Calendar
 * selection changes, time, date, time zone and locale changes, the scheduled alarm, provider
 * changes and account changes each trigger checkEventsAndNotify. Anything else is logged as
 * unknown.
 */
package com.motorola.assist.engine.mode.activity.meeting;

import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class MeetingContextEventService extends IntentService implements MeetingModeConsts
{
    public MeetingContextEventService()
    {
        super("MeetingMode");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (Logger.DEVELOPMENT)
        {
            Logger.d("MeetingMode", "Handle intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }

        final String action = intent.getAction();

        // Subscribing runs an immediate check and starts the alarm chain; cancelling stops it.
        if ("com.motorola.assist.context.engine.REQUEST".equals(action))
        {
            if ("subscribe".equals(intent.getStringExtra("com.motorola.context.engine.intent.extra.EVENT")))
            {
                MeetingContextEventManager.getInstance(getApplicationContext()).subscribe();
            }
            else if ("subscribe_cancel".equals(intent.getStringExtra("com.motorola.context.engine.intent.extra.EVENT")))
            {
                MeetingContextEventManager.getInstance(getApplicationContext()).unsubscribe();
            }
        }
        else if ("com.motorola.assist.intent.action.CALENDAR_CONFIG_CHANGED".equals(action))
        {
            // Handle calendar selection changes
            MeetingContextEventManager.getInstance(getApplicationContext()).checkEventsAndNotify();
        }
        else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action) ||
                Intent.ACTION_DATE_CHANGED.equals(action) ||
                Intent.ACTION_TIME_CHANGED.equals(action) ||
                Intent.ACTION_LOCALE_CHANGED.equals(action) ||
                "com.motorola.assist.intent.action.CALENDAR_SCHEDULED_CHECK".equals(action) ||
                Intent.ACTION_PROVIDER_CHANGED.equals(action) ||
                AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action))
        {
            if (Logger.DEVELOPMENT)
            {
                Logger.d("MeetingMode", "onHandleIntent action=" + action);
            }
            // Time and account changes can shift which instances are in progress or which
            // calendars are owned, so a full recheck recomputes both the mode and the next alarm.
            MeetingContextEventManager.getInstance(getApplicationContext()).checkEventsAndNotify();
        }
        else
        {
            Logger.w("MeetingMode", "Unknown intent: " + intent);
        }
    }
}
