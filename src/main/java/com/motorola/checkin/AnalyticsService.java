/*
 * Background worker that turns a LOG_ANALYTICS intent into a check-in event. It reads a tag, an
 * event name, a version and a string map from the extras, then passes them to
 * CheckinManager.logEvent. IntentService runs onHandleIntent on one worker thread, one intent at a
 * time.
 */
package com.motorola.checkin;

import android.app.IntentService;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsService extends IntentService {

    public static final String TAG = "AnalyticsService";

    private String tag;
    private String eventName;
    private String eventNameVersion;
    private HashMap<String, String> values;

    public AnalyticsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null && intent.getAction() != null
                && intent.getAction().equals("com.motorola.checkin.intent.action.LOG_ANALYTICS")) {
            // Request for processing a work item
            tag = intent.getStringExtra("analytics_tag");
            eventName = intent.getStringExtra("analytics_event");
            eventNameVersion = intent.getStringExtra("analytics_event_version");
            // readValues returns null for a missing or malformed map, so such events are dropped
            // silently; an empty map is dropped by the size check too.
            values = readValues(intent);
            if ((values != null) && (values.size() >= 1)) {
                CheckinManager.getInstance().logEvent(this, tag, eventName, eventNameVersion, values);
            }
        }
    }

    private static HashMap<String, String> readValues(Intent intent) {
        Object data;
        // getSerializableExtra can throw while unpacking the extras; that case is treated the same
        // as no data.
        try {
            data = intent.getSerializableExtra("analytics_data");
        } catch (RuntimeException e) {
            return null;
        }
        if (!(data instanceof HashMap)) {
            return null;
        }
        HashMap<String, String> result = new HashMap<String, String>();
        for (Map.Entry<?, ?> entry : ((HashMap<?, ?>) data).entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            // One non-String key or value rejects the whole map instead of skipping that entry.
            // Null keys and null values are let through.
            if ((key != null && !(key instanceof String))
                    || (value != null && !(value instanceof String))) {
                return null;
            }
            result.put((String) key, (String) value);
        }
        return result;
    }

}
