/*
 * Supplies the resources and notification id for the driving-mode suggestion shown to opted-in
 * users. IntroDrivingSuggestion inherits its key and id.
 */
package com.motorola.assist.ui.suggestions;

import com.motorola.hanashi.R;

public class DrivingSuggestion extends AbstractSuggestion {
    /**
     * Also serves as the mode key that the alarm schedule and the factory use to pick this
     * suggestion.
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

    @Override
    int getNotificationId() {
        // IntroDrivingSuggestion shares this id, so cancelling it removes whichever driving
        // variant is posted.
        return 3300;
    }

    @Override
    int getTitleResId() {
        return R.string.notification_suggestion_driving;
    }

    @Override
    int getSummaryResId() {
        return R.string.notification_suggestion_tap_to_learn_how;
    }

    @Override
    int getIconResId() {
        return R.drawable.ic_notification_driving_suggest;
    }

    @Override
    int getDescriptionResId() {
        return R.string.notification_suggestion_driving_long;
    }
}
