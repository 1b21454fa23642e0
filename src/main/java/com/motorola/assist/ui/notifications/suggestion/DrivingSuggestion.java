/*
 * Drive-mode suggestion that SuggestionFactory builds once the user has opted in; its texts and
 * icon come from app resources.
 */
package com.motorola.assist.ui.notifications.suggestion;

import android.content.Context;

import com.motorola.hanashi.R;

public class DrivingSuggestion extends AbstractSuggestion {

    /**
     * Must equal the driving literal that SuggestionFactory and SuggestionAlarmScheduler compare
     * against. It also ends the tap intent type.
     */
    static final String KEY = "driving";

    @Override
    String getKey() {
        return KEY;
    }

    @Override
    String getClassSimpleName() {
        return DrivingSuggestion.class.getSimpleName();
    }

    protected DrivingSuggestion(Context context) {
        super(context);
    }

    @Override
    String getContentTitle() {
        return mContext.getString(R.string.notification_suggestion_driving);
    }

    @Override
    String getContentText() {
        return mContext.getString(R.string.notification_suggestion_tap_to_learn_how);
    }

    @Override
    String getBigText() {
        return mContext.getString(R.string.notification_suggestion_driving_long);
    }

    @Override
    int getSmallIcon() {
        return R.drawable.ic_notification_driving_suggest;
    }

}
