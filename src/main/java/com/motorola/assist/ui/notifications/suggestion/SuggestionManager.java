/*
 * Keeps suggestion state in shared preferences and handles the events that SuggestionsService
 * forwards: boot, opt-in changes, mode enables and fired alarms. The stored flags record the
 * opt-in state, whether opt-in ever happened, each mode's first enable, and how many alarms fired
 * while opted in. A fired alarm shows a notification from SuggestionFactory only if
 * shouldShowSuggestion allows it. Once the count reaches the number of ModeAdvertisement entries,
 * SuggestionsReceiver is disabled. Opt-in changes cancel pending alarms and visible notifications,
 * and alarms are rearmed only on the first opt-in.
 */
package com.motorola.assist.ui.notifications.suggestion;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.motorola.assist.engine.mode.ModeUtils;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.ui.notifications.suggestion.SuggestionAlarmScheduler.ModeAdvertisement;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

public class SuggestionManager {

    private static final String TAG = "SuggestionManager";

    /* package */static final String SUGGESTION_MIME_TYPE_PREFIX = "suggestion/";
    private static final String SUGGESTION_MIME_TYPE_PRIMARY = "suggestion";

    private static final Object sLock = new Object();
    private static SuggestionManager sInstance;

    private final Context mContext;

    /**
     * Equals 3, one per advertised mode.
     */
    private final static int MAX_MODE_SUGGESTIONS = ModeAdvertisement.values().length;

    private static final String KEY_FIRST_OPT_IN = "com.motorola.assist.suggestions.key.FIRST_OPT_IN";
    private static final String KEY_OPT_IN_STATE = "com.motorola.assist.suggestions.key.OPT_IN_STATE";
    private static final String KEY_MODE_SUGGESTION_COUNT = "com.motorola.assist.suggestions.key.MODE_SUGGESTION_COUNT";
    /**
     * A prefix; the mode key is appended, giving for example MODE_ENABLED_driving at the end.
     */
    private static final String KEY_MODE_ENABLED = "com.motorola.assist.suggestions.key.MODE_ENABLED_";

    private SuggestionManager(Context context) {
        mContext = context;
    }

    public static SuggestionManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new SuggestionManager(context);
            }
        }
        return sInstance;
    }

    void onBootCompleted() {
        // Re-enables SuggestionsReceiver on boot only while the oob_show_welcome_card preference
        // has never been written. Alarms are rearmed on every boot regardless.
        if (!Prefs.getPreferences(mContext).contains("oob_show_welcome_card")) {
            AndroidUtils.setComponentEnabled(mContext, SuggestionsReceiver.class, true);
        }
        SuggestionAlarmScheduler.getInstance(mContext).setAllSuggestionAlarms();
    }

    /**
     * Update optIn state in SharedPreference
     * 
     * @param intent
     */
    void onOptInChanged(Intent intent) {
        boolean optInState = intent.getBooleanExtra(
                "com.motorola.assist.intent.extra.OPT_IN_STATE",
                false);

        SharedPreferences pref = Prefs.getPreferences(mContext);
        SharedPreferences.Editor editor = pref.edit();
        // Read before any edit, so it tells whether opt-in had happened before this change. It
        // defaults to true on a fresh install.
        boolean firstOptIn = pref.getBoolean(KEY_FIRST_OPT_IN, true);

        editor.putBoolean(KEY_OPT_IN_STATE, optInState);
        if (optInState) {
            editor.putBoolean(KEY_FIRST_OPT_IN, false);
            // Cancelling first clears alarms armed before this change. New alarms are set only on
            // the first opt-in, so any later opt-in ends with none armed.
            SuggestionAlarmScheduler.getInstance(mContext).cancelAllSuggestionAlarms();
            // The editor has not been applied yet, so cancelAllSuggestions still sees the old
            // opt-in state. The ids it cancels do not depend on that state.
            cancelAllSuggestions();
            if (firstOptIn) {
                SuggestionAlarmScheduler.getInstance(mContext).setAllSuggestionAlarms();
            }
        } else {
            SuggestionAlarmScheduler.getInstance(mContext).cancelAllSuggestionAlarms();
            cancelAllSuggestions();
        }
        // The staged writes land together; apply writes to disk asynchronously.
        editor.apply();
    }

    /**
     * check optIn state
     * 
     * @return true when user optIn USC
     */
    boolean isOptedIn() {
        return Prefs.getPreferences(mContext).getBoolean(KEY_OPT_IN_STATE,
                false);
    }

    /**
     * Modes enabled changed, need to change state variable
     */
    void onModeChanged(Intent intent) {
        int modeChangeStatus = intent.getIntExtra(
                "com.motorola.context.engine.intent.extra.MODE_CHANGED_STATUS", -1);

        // Other statuses are ignored, including the -1 default used when the extra is missing.
        if (modeChangeStatus == AssistContract.Mode.STATUS_ENABLED) {

            // retrieve mode key from Mime Type, set enabled flag once
            String modeMimeType = intent.getType();
            String modeKey = ModeUtils.getModeKeyFromMimeType(modeMimeType);

            SharedPreferences pref = Prefs.getPreferences(mContext);
            SharedPreferences.Editor editor = pref.edit();
            // Once this is true, shouldShowSuggestion suppresses this mode's suggestion.
            editor.putBoolean(KEY_MODE_ENABLED + modeKey, true);
            editor.apply();

            // cancel any suggestion shown for this mode
            AbstractSuggestion suggestion = SuggestionFactory.create(mContext, modeKey,
                    isOptedIn());
            // Null means an unknown key or unsupported drive mode, and no suggestion could have
            // been shown for those.
            if (suggestion != null) {
                cancelSuggestion(suggestion.getNotificationId());
            }
        }
    }

    boolean isModeEnabledOnce(String modeKey) {
        SharedPreferences prefs = Prefs.getPreferences(mContext);
        return prefs.getBoolean(KEY_MODE_ENABLED + modeKey, false);
    }

    boolean shouldShowSuggestion(String modeKey) {
        // Until an opt-in change is recorded, suggestions always show, and they are the intro
        // variants because isOptedIn then defaults to false. After that they show only while opted
        // in and only for modes never enabled.
        if (Prefs.getPreferences(mContext).contains(KEY_OPT_IN_STATE) == true) {
            return isOptedIn() && (isModeEnabledOnce(modeKey) == false);
        }

        return true;
    }

    void onSuggestionAlarmFired(Intent intent) {
        // Depends on the alarm intent's type, which the scheduler set from the mode key.
        String modeKey = ModeUtils.getModeKeyFromMimeType(intent.getType());

        if (shouldShowSuggestion(modeKey)) {
            AbstractSuggestion suggestion = SuggestionFactory.create(mContext, modeKey,
                    isOptedIn());
            if (suggestion != null) {
                showSuggestion(suggestion);
            }
        }

        // once every mode has been suggested, stop receiving suggestion alarms
        if (isOptedIn() == true) {
            // The count grows only while opted in, and firings before opt-in are not counted. For
            // example, three opted-in firings reach MAX_MODE_SUGGESTIONS and disable
            // SuggestionsReceiver.
            incrementModeSuggestionCount();
            int count = getModeSuggestionCount();

            if (count >= MAX_MODE_SUGGESTIONS) {
                AndroidUtils.setComponentEnabled(mContext, SuggestionsReceiver.class, false);
            }
        }

    }

    private void incrementModeSuggestionCount() {
        SharedPreferences pref = Prefs.getPreferences(mContext);
        // Starts from 0 when the count was never written.
        int modeSuggestionCount = pref.getInt(KEY_MODE_SUGGESTION_COUNT, 0);

        // increment and save count
        modeSuggestionCount++;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_MODE_SUGGESTION_COUNT, modeSuggestionCount);
        editor.apply();
    }

    private int getModeSuggestionCount() {
        int modeSuggestionCount = Prefs.getPreferences(mContext)
                .getInt(KEY_MODE_SUGGESTION_COUNT, 0);
        return modeSuggestionCount;
    }

    /**
     * Show suggestion notification
     */
    private void showSuggestion(AbstractSuggestion suggestion) {

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "showSuggestion");
        }

        // Title and collapsed text come from the suggestion; the expanded text also serves as the
        // ticker text.
        Notification.Builder builder = new Notification.Builder(mContext)
                .setContentTitle(suggestion.getContentTitle())
                .setContentText(suggestion.getContentText())
                .setSmallIcon(suggestion.getSmallIcon()).setOngoing(false);

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);

        Notification notification = bigTextStyle.bigText(suggestion.getBigText()).build();
        notification.tickerText = suggestion.getBigText();

        // Assigned rather than combined, so this is the only flag set; tapping the notification
        // dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notification.contentIntent = suggestion.getPendingIntent();

        NotificationManager mgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed per-mode id replaces any earlier notification for the same mode instead of
        // stacking a new one.
        mgr.notify(suggestion.getNotificationId(), notification);

        Logger.i(TAG, "show suggestion notification: key = ", suggestion.getKey());
    }

    /**
     * Cancels suggestion
     */
    private void cancelSuggestion(int notificationId) {

        Logger.i(TAG, "cancel suggestion notification: notification id = ", notificationId);

        NotificationManager mgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(notificationId);
    }

    /**
     * Cancels all suggestion
     */
    private void cancelAllSuggestions() {

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "cancelAllSuggestions");
        }

        NotificationManager mgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        for (ModeAdvertisement targetModeAdvertisement : ModeAdvertisement.values()) {
            // Builds each mode's suggestion only to learn its notification id. Modes that yield
            // null, such as an unsupported drive mode, are skipped.
            AbstractSuggestion suggestion = SuggestionFactory.create(mContext, targetModeAdvertisement.getModeKey(), isOptedIn());
            if (suggestion != null) {
                mgr.cancel(suggestion.getNotificationId());
            }
        }

    }

    /**
     * Strips the suggestion/ prefix, so suggestion/sleep gives sleep. Null, empty or differently
     * prefixed types give null.
     */
    public static final String getModeKeyFromSuggestionMimeType(String suggestionMimeType) {
        return !TextUtils.isEmpty(suggestionMimeType)
                && suggestionMimeType.startsWith(SUGGESTION_MIME_TYPE_PREFIX) ? suggestionMimeType
                .substring(SUGGESTION_MIME_TYPE_PREFIX.length()) : null;
    }
}
