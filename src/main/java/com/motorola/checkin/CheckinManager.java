package com.motorola.checkin;

import android.content.Context;
import android.text.format.Time;

import java.util.Map;

public class CheckinManager {

    private static final String TAG = CheckinManager.class.getSimpleName();
    private static final CheckinManager CHECKIN_MANAGER = new CheckinManager();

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
        CheckinEvent checkinEvent = new CheckinEvent(tag, event, eventVersion, now.toMillis(true));
        for (Map.Entry<String, String> value : values.entrySet()) {
            checkinEvent.setValue(value.getKey(), value.getValue());
        }
        checkinEvent.publish(context.getContentResolver());
    }

}
