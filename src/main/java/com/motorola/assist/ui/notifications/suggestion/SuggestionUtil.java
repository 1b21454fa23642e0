package com.motorola.assist.ui.notifications.suggestion;

/**
 * Holds the suggestion shared-preference key names behind getters, so every caller reads and
 * writes the same strings.
 */
public class SuggestionUtil {

    /** pref key when opt in answers are chosen */
    private static final String KEY_FIRST_OPT_IN =
            "com.motorola.assist.suggestions.key.FIRST_OPT_IN";
    
    /** pref key for settings opt in state */
    private static final String KEY_OPT_IN_STATE =
            "com.motorola.assist.suggestions.key.OPT_IN_STATE";

    /** pref key for the what's new notification state */
    private static final String KEY_WHATS_NEW_NOTIFICATION_STATE =
            "com.motorola.assist.suggestions.key.WHATS_NEW_NOTIFICATION_STATE";

    /** pref key prefix for the number of times a mode has been enabled */
    private static final String KEY_MODE_ENABLED =
            "com.motorola.assist.suggestions.key.MODE_ENABLED_";

    /** pref key for the mode suggestion count */
    private static final String KEY_MODE_SUGGESTION_COUNT =
            "com.motorola.assist.suggestions.key.MODE_SUGGESTION_COUNT";

    /** message for alarm to show what's new to user */
    public static final String KEY_SHOULD_SHOW_WHATSNEW_ALARM =
            "com.motorola.assist.suggestions.key.SHOULD_SHOW_WHATSNEW_ALARM";

    public static String getKeyFirstOptIn() {
        return KEY_FIRST_OPT_IN;
    }

    public static String getKeyOptInState() {
        return KEY_OPT_IN_STATE;
    }

    public static String getKeyWhatsNewNotificationState() {
        return KEY_WHATS_NEW_NOTIFICATION_STATE;
    }

    /**
     * This is a prefix ending in an underscore; a caller appends a mode identifier to get a
     * per-mode enable counter key.
     */
    public static String getKeyModeEnabled() {
        return KEY_MODE_ENABLED;
    }

    public static String getKeyModeSuggestionCount() {
        return KEY_MODE_SUGGESTION_COUNT;
    }

    /**
     * This key is also public, so callers can read it directly as well as through this getter.
     */
    public static String getKeyShouldShowWhatsnewAlarm() {
        return KEY_SHOULD_SHOW_WHATSNEW_ALARM;
    }
}
