/*
 * Maps a suggestion key to a new suggestion object. For mode keys it chooses the regular
 * suggestion for opted-in users and the intro variant otherwise. It returns null for unknown keys,
 * and for driving when drive mode is unsupported, so callers check for null.
 */
package com.motorola.assist.ui.suggestions;

import android.content.Context;

import com.motorola.assist.utils.ModeHelper;
import com.motorola.contextaware.common.util.Logger;

public class SuggestionFactory {
    private static final String TAG = SuggestionFactory.class.getSimpleName();

    private SuggestionFactory() {
    }

    public static final AbstractSuggestion create(Context ctx, String suggestionKey, boolean isOptedInAdCampaign) {
        AbstractSuggestion suggestion = null;
        if (DrivingSuggestion.KEY.equals(suggestionKey)) {
            // Driving is the only mode gated on device support; meeting and sleeping suggestions
            // are always created.
            if (ModeHelper.isDriveSupported(ctx)) {
                if (isOptedInAdCampaign) {
                    suggestion = new DrivingSuggestion();
                } else {
                    suggestion = new IntroDrivingSuggestion();
                }
            }
        } else if (MeetingSuggestion.KEY.equals(suggestionKey)) {
            if (isOptedInAdCampaign) {
                suggestion = new MeetingSuggestion();
            } else {
                suggestion = new IntroMeetingSuggestion();
            }
        } else if (SleepingSuggestion.KEY.equals(suggestionKey)) {
            if (isOptedInAdCampaign) {
                suggestion = new SleepingSuggestion();
            } else {
                suggestion = new IntroSleepingSuggestion();
            }
        } else if ("whats_new".equals(suggestionKey)) {
            suggestion = new WhatsNewSuggestion();
        } else if (ContextualServicesSuggestion.KEY.equals(suggestionKey)) {
            suggestion = new ContextualServicesSuggestion();
        } else {
            // Leaves the result null after logging, so the caller skips posting or cancelling.
            Logger.e(TAG, "Unknown suggestion key: ", suggestionKey);
        }

        return suggestion;
    }
}
