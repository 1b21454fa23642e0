/*
 * Maps a mode key and an opt-in flag to a suggestion object. It builds the regular suggestion when
 * the user is opted in and the intro variant otherwise, and stamps each with a fixed per-mode
 * notification id. It returns null for unknown keys, and for driving when the device lacks drive
 * support, so callers must check.
 */
package com.motorola.assist.ui.notifications.suggestion;

import android.content.Context;

import com.motorola.assist.utils.ModeHelper;
import com.motorola.contextaware.common.util.Logger;

public class SuggestionFactory {

    private static final String TAG = "SuggestionFactory";
    /**
     * Ids are per mode, not per variant, so cancelling by either variant's id clears whichever one
     * is showing.
     */
    static final int DRIVING_NOTIFICATION_ID = 200;
    static final int MEETING_NOTIFICATION_ID = 201;
    static final int SLEEPING_NOTIFICATION_ID = 202;

    private SuggestionFactory() {
    }

    public static final AbstractSuggestion create(Context context, String suggestionKey,
            boolean isOptedInAdCampaign) {
        AbstractSuggestion suggestion = null;

        if ("driving".equals(suggestionKey)) {
            // An unsupported drive mode yields null without a log, unlike an unknown key.
            if (ModeHelper.isDriveSupported(context)) {
                if (isOptedInAdCampaign) {
                    suggestion = new DrivingSuggestion(context);
                } else {
                    suggestion = new IntroDrivingSuggestion(context);
                }
                suggestion.setNotificationId(DRIVING_NOTIFICATION_ID);
            }
        } else if ("meeting".equals(suggestionKey)) {
            if (isOptedInAdCampaign) {
                suggestion = new MeetingSuggestion(context);
            } else {
                suggestion = new IntroMeetingSuggestion(context);
            }
            suggestion.setNotificationId(MEETING_NOTIFICATION_ID);
        } else if ("sleep".equals(suggestionKey)) {
            if (isOptedInAdCampaign) {
                suggestion = new SleepingSuggestion(context);
            } else {
                suggestion = new IntroSleepingSuggestion(context);
            }
            suggestion.setNotificationId(SLEEPING_NOTIFICATION_ID);
        } else {
            Logger.e(TAG, "Unknown suggestion key: ", suggestionKey);
        }

        return suggestion;
    }

}
