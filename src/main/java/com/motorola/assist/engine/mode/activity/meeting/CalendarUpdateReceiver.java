/*
 * Forwards calendar provider change broadcasts to MeetingContextEventReceiver, which starts the
 * service that rechecks meetings. Only ACTION_PROVIDER_CHANGED whose data is the calendar content
 * URI is passed on; other intents are logged and dropped.
 */
package com.motorola.assist.engine.mode.activity.meeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.motorola.contextaware.common.util.Logger;

public class CalendarUpdateReceiver extends BroadcastReceiver implements MeetingModeConsts
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if (Logger.DEVELOPMENT)
        {
            Logger.d("MeetingMode", "onReceive: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }

        final String action = intent.getAction();
        if ((Intent.ACTION_PROVIDER_CHANGED.equals(action)) && CalendarContract.CONTENT_URI.equals(intent.getData()))
        {
            // The copy keeps the action and data, so the service sees ACTION_PROVIDER_CHANGED and
            // runs a recheck.
            final Intent i = new Intent(intent)
                .setClass(context, MeetingContextEventReceiver.class);
            context.sendBroadcast(i);
        }
        else
        {
            Logger.w("MeetingMode", "Unhandled intent: ", intent);
        }
    }
}
