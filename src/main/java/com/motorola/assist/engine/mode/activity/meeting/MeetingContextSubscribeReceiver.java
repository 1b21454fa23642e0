/*
 * Forwards each broadcast it receives to MeetingContextEventService by copying the intent, keeping
 * its action, type and extras, and retargeting the copy at that service class.
 */
package com.motorola.assist.engine.mode.activity.meeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class MeetingContextSubscribeReceiver extends BroadcastReceiver implements MeetingModeConsts {
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d("MeetingMode", "onReceive: ", intent.getAction());
        }
        Intent i = new Intent(intent);
        i.setClass(context, MeetingContextEventService.class);
        context.startService(i);
    }
}
