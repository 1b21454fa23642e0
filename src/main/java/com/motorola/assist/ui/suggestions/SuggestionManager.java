/*
 * Runs the suggestion notifications and keeps their state in the shared preferences from Prefs. It
 * reacts to boot, opt-in changes, mode changes, alarm firings, package replacement and the
 * contextual services check. Each handler builds a suggestion through SuggestionFactory, then
 * posts or cancels a notification under that suggestion's id. The alarms target
 * SuggestionsReceiver, which is enabled on boot unless the welcome-card preference exists. It is
 * disabled once an opted-in user has received as many alarms as there are mode advertisements. A
 * tapped mode suggestion opens an intent typed suggestion/<key>, which
 * getModeKeyFromSuggestionMimeType turns back into the key.
 */
package com.motorola.assist.ui.suggestions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.motorola.assist.engine.mode.ModeUtils;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

public class SuggestionManager {
    private static final String TAG = SuggestionManager.class.getSimpleName();

    private static final String SUGGESTION_MIME_TYPE_PRIMARY = "suggestion";
    private static final String SUGGESTION_MIME_TYPE_PREFIX = SUGGESTION_MIME_TYPE_PRIMARY + "/";
    /**
     * This key stays absent until the first opt-in broadcast, and shouldShowSuggestion treats
     * absence differently from a stored false.
     */
    private static final String KEY_OPT_IN_STATE = "com.motorola.assist.suggestions.key.OPT_IN_STATE";
    /**
     * This is a prefix: the mode key is appended, giving one flag per mode.
     */
    private static final String KEY_MODE_ENABLED = "com.motorola.assist.suggestions.key.MODE_ENABLED_";
    private static final String KEY_MODE_SUGGESTION_COUNT = "com.motorola.assist.suggestions.key.MODE_SUGGESTION_COUNT";
    private static final String KEY_FIRST_OPT_IN = "com.motorola.assist.suggestions.key.FIRST_OPT_IN";
    /**
     * Equals 3 with the current enum: driving, meeting and sleeping.
     */
    private static final int MAX_MODE_SUGGESTIONS = SuggestionAlarmScheduler.ModeAdvertisement.values().length;

    private static SuggestionManager sInstance;
    private static final Object sLock = new Object();

    private final Context mContext;

    private SuggestionManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * Same lazy singleton pattern as the scheduler; only the first caller's context is kept.
     */
    public static SuggestionManager getInstance(Context ctx) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new SuggestionManager(ctx);
            }
        }

        return sInstance;
    }

    /**
     * Alarms are rescheduled on every boot because the alarm service does not keep them across a
     * restart. The receiver is enabled only when the welcome-card key is absent.
     */
    void onBootCompleted() {
        boolean showWelcomeCard = Prefs.getPreferences(mContext)
                .contains("oob_show_welcome_card");
        if (!showWelcomeCard) {
            // Enable alarms receiver
            AndroidUtils.setComponentEnabled(mContext, SuggestionsReceiver.class, true);
        }
        SuggestionAlarmScheduler.getInstance(mContext).setAllSuggestionAlarms();
    }

    void onOptInChanged(Intent intent) {
        boolean optInState = intent.getBooleanExtra("com.motorola.assist.intent.extra.OPT_IN_STATE", false);
        SharedPreferences pref = Prefs.getPreferences(mContext);
        SharedPreferences.Editor editor = pref.edit();
        // Read before anything is written and defaulting to true, so it tells whether this is the
        // user's first opt-in.
        boolean firstOptIn = pref.getBoolean(KEY_FIRST_OPT_IN, true);

        editor.putBoolean(KEY_OPT_IN_STATE, optInState);
        if (optInState) {
            editor.putBoolean(KEY_FIRST_OPT_IN, false);
            // Cancel all alarms or suggestions that have not yet fired.
            SuggestionAlarmScheduler.getInstance(mContext).cancelAllSuggestionAlarms();
            cancelAllSuggestions();

            // if user's opted in for first time, restart tips.
            if (firstOptIn) {
                // Only a first opt-in reschedules the alarms; later opt-ins only cancel them here.
                SuggestionAlarmScheduler.getInstance(mContext).setAllSuggestionAlarms();
            }
        } else {
            SuggestionAlarmScheduler.getInstance(mContext).cancelAllSuggestionAlarms();
            cancelAllSuggestions();
        }
        // All preference edits are committed together here. cancelAllSuggestions above still reads
        // the earlier opt-in value, which is harmless because each intro variant shares its mode's
        // notification id.
        editor.apply();
    }

    boolean isOptedIn() {
        SharedPreferences pref = Prefs.getPreferences(mContext);
        return pref.getBoolean(KEY_OPT_IN_STATE, false);
    }

    void onModeChanged(Intent intent) {
        int modeStatus = intent.getIntExtra(
                "com.motorola.context.engine.intent.extra.MODE_CHANGED_STATUS",
                -1);
        // Only status 2 is handled. The default is -1 when the extra is missing, and every other
        // value is ignored.
        if (modeStatus == 2) {
            String modeMimeType = intent.getType();
            String modeKey = ModeUtils.getModeKeyFromMimeType(modeMimeType);

            SharedPreferences pref = Prefs.getPreferences(mContext);
            SharedPreferences.Editor editor = pref.edit();
            // Records that the mode was enabled at least once, which stops further suggestions for
            // it while the user is opted in.
            editor.putBoolean(KEY_MODE_ENABLED + modeKey, true);
            editor.apply();

            // Cancel notification if from suggestion
            AbstractSuggestion suggestion = SuggestionFactory.create(mContext, modeKey, isOptedIn());
            if (suggestion != null) {
                cancelSuggestion(suggestion.getNotificationId());
            }
        }
    }

    boolean isModeEnabledOnce(String modeKey) {
        SharedPreferences prefs = Prefs.getPreferences(mContext);
        return prefs.getBoolean(KEY_MODE_ENABLED + modeKey, false);
    }

    /**
     * Because && binds tighter than ||, this is true when no opt-in state was ever stored, or when
     * the user is opted in and the mode was never enabled. A stored opt-out gives false. Example:
     * an opted-in user who enabled meeting once gets false for meeting and true for sleep.
     */
    boolean shouldShowSuggestion(String modeKey) {
        SharedPreferences prefs = Prefs.getPreferences(mContext);
        // If the user hasn't opted in yet, suggest; Or if the user has opted in,
        // but has never enabled the mode, then suggest.
        return (!prefs.contains(KEY_OPT_IN_STATE)) ||
                isOptedIn() && !isModeEnabledOnce(modeKey);
    }

    void onSuggestionAlarmFired(Intent intent) {
        // The alarm's MIME type carries the mode; createSuggestionAlarm sets it.
        String modeKey = ModeUtils.getModeKeyFromMimeType(intent.getType());
        if (shouldShowSuggestion(modeKey)) {
            AbstractSuggestion suggestion = SuggestionFactory.create(mContext, modeKey, isOptedIn());
            if (suggestion != null) {
                showSuggestion(suggestion);
            }
        }

        // Only alarms that fire while the user is opted in count toward the limit, whether or not
        // a notification was shown. Example: the third such firing raises the count to 3, which
        // equals MAX_MODE_SUGGESTIONS, and the receiver is disabled.
        if (isOptedIn()) {
            incrementModeSuggestionCount();
            if (getModeSuggestionCount() >= MAX_MODE_SUGGESTIONS) {
                // Disable alarm receiver once all mode suggestions have fired.
                AndroidUtils.setComponentEnabled(mContext, SuggestionsReceiver.class, false);
            }
        }
    }

    private void incrementModeSuggestionCount() {
        SharedPreferences pref = Prefs.getPreferences(mContext);
        // Starts from 0 when the count was never stored.
        int modeSuggestionCount = pref.getInt(KEY_MODE_SUGGESTION_COUNT, 0);
        modeSuggestionCount++;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_MODE_SUGGESTION_COUNT, modeSuggestionCount);
        editor.apply();
    }

    private int getModeSuggestionCount() {
        SharedPreferences pref = Prefs.getPreferences(mContext);
        int modeSuggestionCount = pref.getInt(KEY_MODE_SUGGESTION_COUNT, 0);
        return modeSuggestionCount;
    }

    void onMyPackageReplaced() {
        // Passes false for opt-in, which the factory ignores for this key.
        AbstractSuggestion suggestion = SuggestionFactory.create(mContext, "whats_new", false);
        if (suggestion != null) {
            showSuggestion(suggestion);
        }
    }

    void onContextualServicesCheck() {
        int currentVersion = AndroidUtils.getApplicationVersion(mContext, ContextualServicesSuggestion.CONTEXT_SERVICE_PACKAGE_NAME);
        Logger.d(TAG, "Contextual Services Version: " + currentVersion);
        Logger.d(TAG, "Contextual Services Check Version: " + ContextualServicesSuggestion.GOOGLE_PLAY_CONTEXTUAL_SERVICES_VERSION);
        // Returns early when the version lookup gives -1 or the installed version already meets
        // the threshold constant. Only an older installed version gets the notification.
        if (currentVersion == -1 || currentVersion >= ContextualServicesSuggestion.GOOGLE_PLAY_CONTEXTUAL_SERVICES_VERSION) {
            return;
        }

        AbstractSuggestion suggestion = SuggestionFactory.create(mContext, ContextualServicesSuggestion.KEY, false);
        if (suggestion != null) {
            showSuggestion(suggestion);
        }
    }

    private void showSuggestion(AbstractSuggestion suggestion) {
        Logger.d(TAG, "showSuggestion");
        // Title and summary fill the collapsed view. The description becomes the expanded big text
        // and, below, the ticker text.
        Notification notification = new Notification.BigTextStyle(
                new Notification.Builder(mContext.getApplicationContext())
                        .setContentTitle(mContext.getResources().getString(suggestion.getTitleResId()))
                        .setContentText(mContext.getResources().getString(suggestion.getSummaryResId()))
                        .setSmallIcon(suggestion.getIconResId())
                        .setOngoing(false)
        )
                .bigText(mContext.getResources().getString(suggestion.getDescriptionResId()))
                .build();

        notification.tickerText = mContext.getResources().getString(suggestion.getDescriptionResId());
        // Plain assignment replaces every flag the builder set, leaving only auto-cancel, so a tap
        // dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Intent suggestionIntent = suggestion.getIntent(mContext);
        if (suggestionIntent != null) {
            // The contextual services intent is skipped because Intent.setType clears its market
            // data URI. Every other suggestion gets analytics extras and the type
            // suggestion/<key>, for example suggestion/meeting.
            if (!suggestion.getClassSimpleName().equalsIgnoreCase(ContextualServicesSuggestion.class.getSimpleName())) {
                AnalyticsHelper.addAnalyticNotificationIntentExtras(suggestionIntent, suggestion.getClassSimpleName());
                suggestionIntent.setType(SUGGESTION_MIME_TYPE_PREFIX + suggestion.getKey());
            }
            // All suggestions use request code 0. Their differing types keep the mode intents
            // apart, and FLAG_UPDATE_CURRENT refreshes the extras of a matching existing
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    mContext.getApplicationContext(),
                    0,
                    suggestionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = pendingIntent;
        } else {
            Logger.w(TAG, "Suggestion does not contain an Intent");
        }

        NotificationManager mgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the suggestion's fixed id replaces an earlier notification of the same
        // suggestion instead of adding another.
        mgr.notify(suggestion.getNotificationId(), notification);
    }

    private void cancelSuggestion(int notificationID) {
        Logger.d(TAG, "cancelSuggestion");

        NotificationManager mgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(notificationID);
    }

    /**
     * Cancels only the three mode suggestion ids; the what's-new and contextual services
     * notifications stay.
     */
    private void cancelAllSuggestions() {
        Logger.d(TAG, "cancelAllSuggestions");

        NotificationManager mgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        for (SuggestionAlarmScheduler.ModeAdvertisement targetModeAdvertisement : SuggestionAlarmScheduler.ModeAdvertisement.values()) {
            AbstractSuggestion suggestion = SuggestionFactory.create(mContext, targetModeAdvertisement.getModeKey(), isOptedIn());
            if (suggestion != null) {
                mgr.cancel(suggestion.getNotificationId());
            }
        }
    }

    /**
     * Reverses the type set in showSuggestion: suggestion/meeting gives meeting. Null, empty, or
     * any string without the suggestion/ prefix gives null.
     */
    public static final String getModeKeyFromSuggestionMimeType(String suggestionMimeType) {
        String modeKey = null;
        if (!TextUtils.isEmpty(suggestionMimeType) &&
                suggestionMimeType.startsWith(SUGGESTION_MIME_TYPE_PREFIX)) {
            modeKey = suggestionMimeType.substring(SUGGESTION_MIME_TYPE_PREFIX.length());
        }
        return modeKey;
    }
}
