/*
 * Meeting suggestion used before opt-in. It keeps the meeting key and notification id but swaps in
 * the intro title, the opt-out summary and expanded text, and the general assist icon.
 */
package com.motorola.assist.ui.suggestions;

import com.motorola.hanashi.R;

public class IntroMeetingSuggestion extends MeetingSuggestion {
    @Override
    String getClassSimpleName() {
        return IntroMeetingSuggestion.class.getSimpleName();
    }

    @Override
    int getTitleResId() {
        return R.string.oob_intro_title;
    }

    @Override
    int getSummaryResId() {
        return R.string.notification_optout_meeting_summary;
    }

    @Override
    int getIconResId() {
        return R.drawable.ic_notification_assist;
    }

    @Override
    int getDescriptionResId() {
        return R.string.notification_optout_meeting_expanded;
    }
}
