/*
 * Supplies the fixed key, class name, notification id and string and icon resources that
 * AbstractSuggestion uses to present the what's-new suggestion. The description reuses the summary
 * string.
 */
package com.motorola.assist.ui.suggestions;

import com.motorola.hanashi.R;

public class WhatsNewSuggestion extends AbstractSuggestion{
    static final String KEY = "whats_new";
    
    @Override
    String getKey() {
        return KEY;
    }
    
    @Override
    String getClassSimpleName() {
        return WhatsNewSuggestion.class.getSimpleName();
    }
    
    @Override
    int getNotificationId() {
        // Android replaces any notification already posted under this id, so other suggestions
        // need different ids.
        return 3400;
    }
    
    @Override
    int getTitleResId() {
        return R.string.notification_whats_new_title;
    }
    
    @Override
    int getSummaryResId() {
        return R.string.notification_whats_new_summary;
    }
    
    @Override
    int getIconResId() {
        return R.drawable.ic_notification_assist;
    }

    @Override
    int getDescriptionResId() {
        return R.string.notification_whats_new_summary;
    }
}
