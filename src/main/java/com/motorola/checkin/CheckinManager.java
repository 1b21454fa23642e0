/*
 * Singleton that builds a CheckinEvent stamped with the current time in milliseconds, copies each
 * map entry into it and publishes it through the content resolver. CheckInActionEvent is the
 * public entry point for fixed MOT_ASSIST/ACTION/1.0 events. AnalyticsService calls logEvent
 * directly with a tag and event name chosen by the caller.
 */
package com.motorola.checkin;

import android.content.Context;
import android.text.format.Time;

import java.util.HashMap;
import java.util.Map;

public class CheckinManager {

    private static final String TAG = CheckinManager.class.getSimpleName();
    private static final CheckinManager CHECKIN_MANAGER = new CheckinManager();
    private static final String ACTION_EVENT_TAG = "MOT_ASSIST";
    private static final String ACTION_EVENT = "ACTION";
    private static final String ACTION_EVENT_VERSION = "1.0";

    private CheckinManager() {
        // Intentionally empty
    }

    protected static CheckinManager getInstance() {
        return CHECKIN_MANAGER;
    }

    protected void logEvent(Context context, String tag, String event, String eventVersion,
            Map<String, String> values) {
        Time now = new Time();
        now.setToNow();
        // toMillis(true) ignores the daylight-saving flag when converting the time that setToNow
        // filled in.
        CheckinEvent checkinEvent = new CheckinEvent(tag, event, eventVersion, now.toMillis(true));
        // The values map must not be null, or this loop throws. An empty map publishes an event
        // with no values.
        for (Map.Entry<String, String> value : values.entrySet()) {
            checkinEvent.setValue(value.getKey(), value.getValue());
        }
        checkinEvent.publish(context.getContentResolver());
    }

    /**
     * Logs an ACTION event with the same keys as the app's own action events: mode, action (the
     * status), desc and app_ver.
     */
    public static void CheckInActionEvent(Context context, String mode, String status,
            String description, String version) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("mode", mode);
        values.put("action", status);
        values.put("desc", description);
        values.put("app_ver", version);
        getInstance().logEvent(context, ACTION_EVENT_TAG, ACTION_EVENT, ACTION_EVENT_VERSION, values);
    }

}
