/*
 * Sleep-mode suggestion that SuggestionFactory builds once the user has opted in; its texts and
 * icon come from app resources.
 */
package com.motorola.assist.ui.notifications.suggestion;

import android.content.Context;

import com.motorola.hanashi.R;

public class SleepingSuggestion extends AbstractSuggestion {

    /**
     * The key is sleep, not sleeping. It must equal the literal that SuggestionFactory and
     * SuggestionAlarmScheduler use, and it also ends the tap intent type.
     */
    static final String KEY = "sleep";

    @Override
    String getKey() {
        return KEY;
    }

    @Override
    String getClassSimpleName() {
        return SleepingSuggestion.class.getSimpleName();
    }

    protected SleepingSuggestion(Context context) {
        super(context);
    }

    @Override
    String getContentTitle() {
        return mContext.getString(R.string.notification_suggestion_sleeping);
    }

    @Override
    String getContentText() {
        return mContext.getString(R.string.notification_suggestion_tap_to_learn_how);
    }

    @Override
    String getBigText() {
        return mContext.getString(R.string.notification_suggestion_sleeping_long);
    }

    @Override
    int getSmallIcon() {
        return R.drawable.ic_notification_sleeping_suggest;
    }

}
