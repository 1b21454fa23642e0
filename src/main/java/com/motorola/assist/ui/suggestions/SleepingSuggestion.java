/*
 * Supplies the resources and notification id for the sleeping-mode suggestion shown to opted-in
 * users. IntroSleepingSuggestion inherits its key and id.
 */
package com.motorola.assist.ui.suggestions;

import com.motorola.hanashi.R;

public class SleepingSuggestion extends AbstractSuggestion {
    /**
     * This mode key is shared by the Friday alarm and by the factory lookup.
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

    @Override
    int getNotificationId() {
        // IntroSleepingSuggestion inherits this id, so one cancel clears either sleeping variant.
        return 3302;
    }

    @Override
    int getTitleResId() {
        return R.string.notification_suggestion_sleeping;
    }

    @Override
    int getSummaryResId() {
        return R.string.notification_suggestion_tap_to_learn_how;
    }

    @Override
    int getIconResId() {
        return R.drawable.ic_notification_sleeping_suggest;
    }

    @Override
    int getDescriptionResId() {
        return R.string.notification_suggestion_sleeping_long;
    }
}
