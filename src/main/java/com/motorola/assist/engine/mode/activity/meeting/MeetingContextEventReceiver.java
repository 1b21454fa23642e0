/*
 * Hands every received intent, changed only in its target, to MeetingContextEventService, so
 * calendar, time and alarm events are processed off the main thread.
 */
package com.motorola.assist.engine.mode.activity.meeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class MeetingContextEventReceiver extends BroadcastReceiver implements MeetingModeConsts
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if (Logger.DEVELOPMENT)
        {
            Logger.d("MeetingMode", "onReceive: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }
        /*
         * Delegate actual handling to a service.
         */
        final Intent i = new Intent(intent)
        .setClass(context, MeetingContextEventService.class);
        // The copied action decides how the service handles it.
        context.startService(i);
    }
}
