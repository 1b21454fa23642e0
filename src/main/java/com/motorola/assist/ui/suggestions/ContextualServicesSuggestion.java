package com.motorola.assist.ui.suggestions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.motorola.hanashi.R;

public class ContextualServicesSuggestion extends AbstractSuggestion {
    /**
     * SuggestionManager compares the installed version of CONTEXT_SERVICE_PACKAGE_NAME with this
     * value and shows the suggestion only when the installed version is lower.
     */
    public static final int GOOGLE_PLAY_CONTEXTUAL_SERVICES_VERSION = 51606;
    public static final String CONTEXT_SERVICE_PACKAGE_NAME = "com.motorola.context";
    static final String KEY = "contextual_services_check";

    @Override
    String getKey() {
        return KEY;
    }

    @Override
    Intent getIntent(Context ctx) {
        // SuggestionManager leaves this intent's type unset, because Intent.setType would clear
        // the market data URI set below.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.motorola.context"));

        return intent;
    }

    @Override
    String getClassSimpleName() {
        return ContextualServicesSuggestion.class.getSimpleName();
    }

    @Override
    int getNotificationId() {
        // Differs from the mode suggestions' ids 3300 to 3302, so posting this notification never
        // replaces one of them.
        return 3500;
    }

    @Override
    int getTitleResId() {
        return R.string.notification_context_services_title;
    }

    @Override
    int getSummaryResId() {
        return R.string.notification_context_services_summary;
    }

    @Override
    int getIconResId() {
        return R.drawable.ic_notification_assist;
    }

    @Override
    int getDescriptionResId() {
        // Reuses the summary string, so the collapsed and expanded texts match.
        return R.string.notification_context_services_summary;
    }
}
