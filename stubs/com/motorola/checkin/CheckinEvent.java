package com.motorola.checkin;

import android.content.ContentResolver;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's check-in store event (the device's check-in database, which can't be
 * had here). An event keeps its tag, name, version, time and values; publish() records it in this
 * process, where a run or a test reads it back through getPublishedEvents(), and logs it.
 */
public class CheckinEvent {
    private static final String TAG = "CheckinEvent";

    private static final List<CheckinEvent> sPublished = new ArrayList<CheckinEvent>();

    private final String mTag;
    private final String mEventName;
    private final String mVersion;
    private final long mTimeMillis;
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public CheckinEvent(String tag, String eventName, String version, long timeMillis) {
        mTag = tag;
        mEventName = eventName;
        mVersion = version;
        mTimeMillis = timeMillis;
    }

    public void setValue(String key, String value) {
        mValues.put(key, value);
    }

    /**
     * The store is not there, so the event is kept in memory in publish order.
     */
    public void publish(ContentResolver resolver) {
        synchronized (sPublished) {
            sPublished.add(this);
        }
        Log.i(TAG, "published " + this);
    }

    public String getTag() {
        return mTag;
    }

    public String getEventName() {
        return mEventName;
    }

    public String getVersion() {
        return mVersion;
    }

    public long getTimeMillis() {
        return mTimeMillis;
    }

    public Map<String, String> getValues() {
        return Collections.unmodifiableMap(mValues);
    }

    /**
     * The events published so far in this process, oldest first.
     */
    public static List<CheckinEvent> getPublishedEvents() {
        synchronized (sPublished) {
            return new ArrayList<CheckinEvent>(sPublished);
        }
    }

    @Override
    public String toString() {
        return "[" + mTag + "] " + mEventName + " v" + mVersion + " @" + mTimeMillis + " " + mValues;
    }
}
