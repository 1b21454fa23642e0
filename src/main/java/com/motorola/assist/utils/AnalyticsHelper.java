package com.motorola.assist.utils;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.ModeModel;
import com.motorola.checkin.utils.BaseAnalyticsHelper;
import com.motorola.contextaware.common.util.Logger;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Builds key/value maps for Assist analytics events and sends them under the "MODE", "ACTION" or
 * "APP" category. Every map also carries the app version under "app_ver".
 */
public class AnalyticsHelper extends BaseAnalyticsHelper {
    private AnalyticsHelper() {
    }

    private static final String ANALYTICS_KEY_ACTION = "action";
    private static final String ANALYTICS_KEY_DESCRIPTION = "desc";

    private static final String ANALYTICS_KEY_TYPE = "type";
    private static final String ANALYTICS_KEY_MODE = "mode";
    private static final String ANALYTICS_KEY_CONFIGURATION = "config";
    private static final String ANALYTICS_KEY_APPLICATION_VERSION = "app_ver";

    private static final String ANALYTICS_KEY_DURATION = "duration";

    public static final String ANALYTICS_MODE_STATUS_REMOVED = "REMOVED";
    public static final String ANALYTICS_MODE_STATUS_DISABLED =  "DISABLED";
    public static final String ANALYTICS_MODE_STATUS_ENABLED = "ENABLED";
    public static final String ANALYTICS_MODE_STATUS_PAUSED = "PAUSED";
    public static final String ANALYTICS_MODE_STATUS_DEACTIVATED = "DEACTIVATED";
    public static final String ANALYTICS_MODE_STATUS_ACTIVE = "STARTED";
    public static final String ANALYTICS_MODE_STATUS_ENDED = "ENDED";

    private static final String UNKNOWN_ANALYTICS_DATA = "UNKNOWN";
    public static final String ANALYTICS_MODE_STATUS_UNKNOWN = UNKNOWN_ANALYTICS_DATA;

    /**
     * The action status strings alias the mode ones, so renaming a mode constant also changes what
     * action events log.
     */
    public static final String ANALYTICS_ACTION_STATUS_DISABLED = ANALYTICS_MODE_STATUS_DISABLED;
    public static final String ANALYTICS_ACTION_STATUS_ENABLED = ANALYTICS_MODE_STATUS_ENABLED;
    public static final String ANALYTICS_ACTION_STATUS_ACTIVE = "ACTIVE";
    public static final String ANALYTICS_ACTION_STATUS_INACTIVE = "INACTIVE";
    public static final String ANALYTICS_ACTION_STATUS_UNKNOWN = UNKNOWN_ANALYTICS_DATA;

    private static final String ANALYTICS_PACKAGE_UPDATE_TYPE = "PackageUpdate";
    private static final String ANALYTICS_PACKAGE_UPDATE_ACTION = "AssistUpdate";

    private static final String ANALYTICS_UI_LAUNCHED_ACTION = "UI_LAUNCHED";

    private static final String ANALYTICS_OPTED_IN_ACTION = "OPTED_IN";
    private static final String ANALYTICS_OPTED_IN_DECLINED_ACTION = "DECLINED_FOR_NOW";

    public static final String ANALYTICS_BASE_ACTION = "com.motorola.assist.actions";
    private static final String ANALYTICS_MOTOROLA_DEVICE_ID_TAG = "Motorola Device ID";

    public static final String ANALYTICS_AUTOSMS_ACTION_CONFIG_TAG = "AutoSmsActionConfigActivity";
    public static final String ANALYTICS_RESUME_MUSIC_CONFIG_TAG = "ResumeMusicActionConfigActivity";
    public static final String ANALYTICS_OPT_IN_ACTIVITY_TAG = "OptinActivity";
    public static final String ANALYTICS_SETTING_ACTIVITY_TAG = "SettingActivity";
    public static final String ANALYTICS_CARDS_ACTIVITY_TAG = "CardsActivity";
    public static final String ANALYTICS_RINGER_CONFIG_TAG = "AbstractRingerConfigFragment";
    public static final String ANALYTICS_PREF_MEETING_SETTING_TAG  = "PrevMeetingSetting";
    public static final String ANALYTICS_PREF_DRIVE_SETTING_TAG  = "PrefDriveSetting";
    public static final String ANALYTICS_GPS_CONSENT_TAG = "GpsConsentFragment";
    public static final String ANALYTICS_RINGER_ACTION_CONFIG_TAG = "RingerActionConfigActivity";
    public static final String ANALYTICS_PRIVACY_ACTIVITY_TAG = "PrivacyActivity";
    public static final String ANALYTICS_WHATS_NEW_ACTIVITY_TAG = "WhatsNewActivity";
    public static final String ANALYTICS_INTRO_ACTIVITY_TAG = "IntroActivity";

    public static final String ANALYTICS_BLUETOOTH_STATE_ENABLED = "Enabled";
    public static final String ANALYTICS_BLUETOOTH_STATE_DISABLED = "Disabled";
    public static final String ANALYTICS_BLUETOOTH_STATE_REMOVED = "Removed";

    public static final String ANALYTICS_DO_NOT_LOG = "DoNotLog";

    private static final String ANALYTICS_KEY_BLUETOOTH_DRIVE = "btdrive";

    public static final String ANALYTICS_NOTIFICATION_SOURCE_KEY = "source";


    /**
     * Log an Assist mode event
     *
     * @param context A Context
     * @param modeModel The ModeModel being logged
     * @param oldStatus The previous status of the Mode
     * @param startTime The modes start Time
     * @param afterEndConfigKey This is a string representation of what the mode did in the end
     *            after phase
     */
    public static final void logModeEvent(Context context, ModeModel modeModel, int oldStatus,
            long startTime, String afterEndConfigKey) {

        // The mode was active, so it has now ended
        if (oldStatus == AssistContract.Mode.STATUS_ACTIVE) {
            // oldStatus 5 is the status that getAnalyticsModeStatus reports as STARTED. startTime
            // must be in epoch milliseconds to match this clock. For example, a start of 1,000 and
            // a current time of 61,000 logs duration "60000".
            Calendar currentTime = Calendar.getInstance();
            long endTime = currentTime.getTimeInMillis();
            long duration = endTime - startTime;
            HashMap<String, String> modeEventMap = new HashMap<String, String>();
            modeEventMap.put(ANALYTICS_KEY_ACTION, ANALYTICS_MODE_STATUS_ENDED);
            modeEventMap.put(ANALYTICS_KEY_MODE, modeModel.getKey());
            modeEventMap.put(ANALYTICS_KEY_DURATION, "" + duration);
            modeEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
            sendLog(context, "MODE", modeEventMap);

            // Status 2 maps to ENABLED. For any other new status, a second record is sent with the
            // new status name, carrying the after-end config in place of the duration.
            if (modeModel.getStatus() != AssistContract.Mode.STATUS_ENABLED){
                modeEventMap = new HashMap<String, String>();
                modeEventMap.put(ANALYTICS_KEY_ACTION, getAnalyticsModeStatus(modeModel.getStatus()));
                modeEventMap.put(ANALYTICS_KEY_MODE, modeModel.getKey());
                if (afterEndConfigKey != null && !afterEndConfigKey.isEmpty()) {
                    modeEventMap.put(ANALYTICS_KEY_CONFIGURATION, afterEndConfigKey);
                }
                modeEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
                sendLog(context, "MODE", modeEventMap);
            }
        } else {

            // For any oldStatus other than 5, the action field is the new status name. For
            // example, status 3 gives "PAUSED".
            HashMap<String, String> modeEventMap = new HashMap<String, String>();
            modeEventMap.put(ANALYTICS_KEY_ACTION, getAnalyticsModeStatus(modeModel.getStatus()));
            modeEventMap.put(ANALYTICS_KEY_MODE, modeModel.getKey());
            if (afterEndConfigKey != null && !afterEndConfigKey.isEmpty()) {
                modeEventMap.put(ANALYTICS_KEY_CONFIGURATION, afterEndConfigKey);
            }
            modeEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
            sendLog(context, "MODE", modeEventMap);
        }
    }

    /**
     * Log an event for an Assist action
     *
     * @param context A Context
     * @param mode The key of the mode of the Action
     * @param actionKey The key of the action
     * @param configKey A string representation of the modes config
     * @param status The status of the action
     */
    public static final void logActionEvent(Context context, String mode, String actionKey,
            String configKey, int status) {

        // configKey must not be null, because it is dereferenced without a check. A null mode is
        // logged as an empty string.
        HashMap<String, String> actionEventMap = new HashMap<String, String>();
        actionEventMap.put(ANALYTICS_KEY_MODE, mode != null ? mode : "");
        actionEventMap.put(ANALYTICS_KEY_ACTION, getAnalyticsActionStatus(status));
        // When actionKey is null or empty, the description falls back to mode. For example,
        // actionKey null, mode "drive" and configKey "loud" give "drive.loud". An empty configKey
        // adds no dot.
        StringBuilder buffer = new StringBuilder(
                actionKey != null && !actionKey.isEmpty() ? actionKey : (mode == null ? "" : mode));
        buffer.append(configKey.isEmpty() ? "" : "." + configKey);
        actionEventMap.put(ANALYTICS_KEY_DESCRIPTION, buffer.toString());
        actionEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
        sendLog(context, "ACTION", actionEventMap);
    }

    /**
     * Log an event for an Assist action with source information included
     *
     * @param context A Context
     * @param mode The key of the mode of the Action
     * @param actionKey The key of the action
     * @param configKey A string representation of the modes config
     * @param source A string representation of the source of the action
     */
    public static final void logActionEvent(Context context, String mode, String actionKey,
            String configKey, String source) {

        // This differs from the int-status overload: mode is stored as given, even when null, and
        // the action field holds the source string. configKey must not be null.
        HashMap<String, String> actionEventMap = new HashMap<String, String>();
        actionEventMap.put(ANALYTICS_KEY_MODE, mode);
        actionEventMap.put(ANALYTICS_KEY_ACTION, source);
        StringBuilder buffer = new StringBuilder(
                actionKey != null && !actionKey.isEmpty() ? actionKey : (mode == null ? "" : mode));
        buffer.append(configKey.isEmpty() ? "" : "." + configKey);
        actionEventMap.put(ANALYTICS_KEY_DESCRIPTION, buffer.toString());
        actionEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
        sendLog(context, "ACTION", actionEventMap);
    }

    /**
     * Logs an data point for an Assist Action
     *
     * @param context A Context
     * @param actionModel The ActionModel for the action being logged
     * @param oldStatus The oldStatus of the ActionModel
     */
    public static final void logActionEvent(Context context, ActionModel actionModel,
            int oldStatus) {
        HashMap<String, String> actionEventMap = new HashMap<String, String>();
        actionEventMap.put(ANALYTICS_KEY_MODE, actionModel.getModeKey());
        actionEventMap.put(ANALYTICS_KEY_ACTION, getAnalyticsActionStatus(actionModel.getStatus()));
        actionEventMap.put(ANALYTICS_KEY_DESCRIPTION, actionModel.getKey());
        actionEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
        sendLog(context, "ACTION", actionEventMap);
    }

    /**
     * Log an Analytics event in the ACTIONS category, passing in the Assist classTag, the mode
     * and action keys carried by the intent, and the action performed by the user.
     *
     * @param context
     * @param classTag The Assist classTag of the Activity/Service that called this method
     * @param intent The intent used to launch the activity/service that called this method
     * @param performedAction The action performed by the user
     */
    public static void logActionEvent(Context context, String classTag, Intent intent,
            String source, String performedAction) {
        // Returns without logging if classTag or intent is null. The mode and action keys are read
        // from the intent's extras.
        if (classTag == null) {
            Logger.e(classTag, "Unable to log action analytics - caller name not passed");
            return;
        }

        if (intent == null) {
            Logger.e(classTag, "Unable to log action analytics - intent not passed");
            return;
        }

        String mode = intent.getStringExtra("com.motorola.assist.intent.extra.MODE_KEY");
        String action = intent.getStringExtra("com.motorola.assist.intent.extra.ACTION_KEY");

        logActionEvent(context, classTag, mode, action, source, performedAction);
    }

    /**
     * This call lands in the overload whose fifth parameter is a String. There, source becomes the
     * configKey appended to the description, and performedAction becomes the action field.
     * classTag is checked but not passed on.
     */
    public static void logActionEvent(Context context, String classTag, String mode,
            String action, String source, String performedAction) {
        if (classTag == null) {
            Logger.e(classTag, "Unable to log action analytics - caller name not passed");
            return;
        }

        // A null or empty mode or action is logged as "UNKNOWN". For example, mode "drive", an
        // empty action and source "notif" give the description "UNKNOWN.notif".
        mode = mode == null || mode.isEmpty() ? UNKNOWN_ANALYTICS_DATA : mode;
        action = action == null || action.isEmpty() ? UNKNOWN_ANALYTICS_DATA : action;
        // A null source becomes "" because the receiving overload calls isEmpty() on it as
        // configKey.
        source = source == null ? "" : source;

        AnalyticsHelper.logActionEvent(context, mode, action, source, performedAction);
    }

    /**
     * Logs an event for a lock action
     *
     * @param context A Context
     * @param activityTag The tag of the activity that triggered the lock action
     * @param metaData Any metaData to be associated with the lock action
     * @param status The status of the lock action
     */
    public static final void logLockActionEvent(Context context, String activityTag,
            String metaData, String status) {
        HashMap<String, String> actionEventMap = new HashMap<String, String>();
        actionEventMap.put(ANALYTICS_KEY_TYPE, activityTag);
        actionEventMap.put(ANALYTICS_KEY_ACTION, status);
        actionEventMap.put(ANALYTICS_KEY_DESCRIPTION, metaData);
        actionEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
        sendLog(context, "ACTION", actionEventMap);
    }

    /**
     * Logs an event for a Motorola device id action
     *
     * @param context A Context
     * @param status The status of Motorola device Id
     * @param metaData The metaData to be associated with the event
     */
    public static final void logMotorolaDeviceIdActionEvent(Context context, String status,
            String metaData) {
        HashMap<String, String> actionEventMap = new HashMap<String, String>();
        actionEventMap.put(ANALYTICS_KEY_TYPE, ANALYTICS_MOTOROLA_DEVICE_ID_TAG);
        actionEventMap.put(ANALYTICS_KEY_ACTION, status);
        actionEventMap.put(ANALYTICS_KEY_DESCRIPTION, metaData);
        actionEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
        sendLog(context, "ACTION", actionEventMap);
    }

    /**
     * Logs an event for a Motorola device id action
     *
     * @param context A Context
     * @param isEnabled The status of Motorola device Id
     * @param performedAction The metaData to be associated with the event
     */
    public static final void logMotorolaDeviceIdActionEvent(Context context, boolean isEnabled, String performedAction) {
        // The flag maps to the shared ENABLED/DISABLED strings, and the performed action goes
        // under "desc".
        HashMap<String, String> actionEventMap = new HashMap<String, String>();
        actionEventMap.put(ANALYTICS_KEY_TYPE, ANALYTICS_MOTOROLA_DEVICE_ID_TAG);
        actionEventMap.put(ANALYTICS_KEY_ACTION, isEnabled ? ANALYTICS_ACTION_STATUS_ENABLED : ANALYTICS_ACTION_STATUS_DISABLED);
        actionEventMap.put(ANALYTICS_KEY_DESCRIPTION, performedAction);
        actionEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
        sendLog(context, "ACTION", actionEventMap);
    }

    /**
     * Adds the source of the UI event to the intent
     *
     * @param intent
     * @param source
     */
    public static final void addAnalyticNotificationIntentExtras(Intent intent, String source) {
        // logUIEvent(Context, String, Intent) reads this extra first, ahead of the intent action.
        intent.putExtra(ANALYTICS_NOTIFICATION_SOURCE_KEY, source);
    }

    /**
     * Logs an event for UI launches
     *
     * @param context A Context
     * @param activityTag The activity tag from which the UI Event was Generated
     * @param metaData The metaData associated with this event
     */
    public static final void logUIEvent(Context context, String activityTag, String metaData) {
        // A non-null metaData changes the layout: type becomes UI_LAUNCHED and metaData fills the
        // action field, and activityTag is not logged. With null metaData, type is activityTag and
        // action is UI_LAUNCHED.
        HashMap<String, String> uiEventMap = new HashMap<String, String>();
        if (metaData != null) {
            uiEventMap.put(ANALYTICS_KEY_TYPE, ANALYTICS_UI_LAUNCHED_ACTION);
            uiEventMap.put(ANALYTICS_KEY_ACTION, metaData);
        } else {
            uiEventMap.put(ANALYTICS_KEY_TYPE, activityTag);
            uiEventMap.put(ANALYTICS_KEY_ACTION, ANALYTICS_UI_LAUNCHED_ACTION);
        }
        uiEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
        sendLog(context, "APP", uiEventMap);
    }

    public static final void logUIEvent(Context context, String activityTag, Intent intent) {
        HashMap<String, String> uiEventMap = new HashMap<String, String>();
        uiEventMap.put(ANALYTICS_KEY_TYPE, activityTag);
        // The action field is chosen in order: the source extra, then the intent action, then
        // UI_LAUNCHED. A null intent also falls back to UI_LAUNCHED.
        if (intent != null) {
            if (intent.hasExtra(ANALYTICS_NOTIFICATION_SOURCE_KEY)) {
                uiEventMap.put(ANALYTICS_KEY_ACTION,
                        intent.getStringExtra(ANALYTICS_NOTIFICATION_SOURCE_KEY));
            } else if (intent.getAction() != null) {
                uiEventMap.put(ANALYTICS_KEY_ACTION, intent.getAction());
            } else {
                uiEventMap.put(ANALYTICS_KEY_ACTION, ANALYTICS_UI_LAUNCHED_ACTION);
            }
        } else {
            uiEventMap.put(ANALYTICS_KEY_ACTION, ANALYTICS_UI_LAUNCHED_ACTION);
        }
        uiEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
        sendLog(context, "APP", uiEventMap);
    }


    /**
     * Logs an event for UI launches
     *
     * @param context A Context
     * @param activityTag The activity tag from which the UI Event was Generated
     */

    public static final void logUIEvent(Context context, String activityTag) {
        // activityTag must not be null. A tag matching "DoNotLog" in any case sends nothing.
        if (!activityTag.equalsIgnoreCase(ANALYTICS_DO_NOT_LOG)) {
            HashMap<String, String> uiEventMap = new HashMap<String, String>();
            uiEventMap.put(ANALYTICS_KEY_TYPE, activityTag);
            uiEventMap.put(ANALYTICS_KEY_ACTION, ANALYTICS_UI_LAUNCHED_ACTION);
            uiEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION,
                    getApplicationVersion(context));
            sendLog(context, "APP", uiEventMap);
        }
    }

    /**
     * Logs an analytics data-point when an Android package is updated
     *
     * @param context A Context
     */
    public static final void logPackageUpdateEvent(Context context) {
        HashMap<String, String> statusEventMap = new HashMap<String, String>();
        statusEventMap.put(ANALYTICS_KEY_TYPE, ANALYTICS_PACKAGE_UPDATE_TYPE);
        statusEventMap.put(ANALYTICS_KEY_ACTION, ANALYTICS_PACKAGE_UPDATE_ACTION);
        statusEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
        sendLog(context, "APP", statusEventMap);
    }

    /**
     * Logs an analytics data-point when a user opts in/ out of assist
     *
     * @param context A Context
     * @param optedIn If the user opted in or out of assist
     */
    public static final void logOptInEvent(Context context, boolean optedIn) {
        // The outcome goes in the type field and no action entry is added. For example, true gives
        // type "OPTED_IN" and false gives "DECLINED_FOR_NOW".
        HashMap<String, String> statusEventMap = new HashMap<String, String>();
        statusEventMap.put(ANALYTICS_KEY_TYPE, optedIn ? ANALYTICS_OPTED_IN_ACTION
                : ANALYTICS_OPTED_IN_DECLINED_ACTION);
        statusEventMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
        sendLog(context, "APP", statusEventMap);
    }

    /**
     * Logs an analytics data-point when a bluetooth device is assigned as a Drive peripheral device
     *
     * @param context A Context
     * @param configModifier
     */
    public static final void logBluetoothEvent(Context context, String configModifier) {
        // configModifier is logged as-is in the action field under type "btdrive".
        HashMap<String, String> bluetoothMap = new HashMap<String, String>();
        bluetoothMap.put(ANALYTICS_KEY_TYPE, ANALYTICS_KEY_BLUETOOTH_DRIVE);
        bluetoothMap.put(ANALYTICS_KEY_ACTION, configModifier);
        bluetoothMap.put(ANALYTICS_KEY_APPLICATION_VERSION, getApplicationVersion(context));
        sendLog(context, "APP", bluetoothMap);
    }

    /**
     * Convenience method for translating a mode status to a human readable status.
     *
     * @param assistModeStatus
     * @return The human readable string for the mode status
     */
    private static final String getAnalyticsModeStatus(int assistModeStatus) {
        // Maps codes 0 to 5 to names, with 5 reported as "STARTED". Any other code is logged as
        // "UNKNOWN".
        String modeStatus;
        switch (assistModeStatus) {
            case AssistContract.Mode.STATUS_REMOVED:
                modeStatus = ANALYTICS_MODE_STATUS_REMOVED;
                break;
            case AssistContract.Mode.STATUS_DISABLED:
                modeStatus = ANALYTICS_MODE_STATUS_DISABLED;
                break;
            case AssistContract.Mode.STATUS_ENABLED:
                modeStatus = ANALYTICS_MODE_STATUS_ENABLED;
                break;
            case AssistContract.Mode.STATUS_PAUSED:
                modeStatus = ANALYTICS_MODE_STATUS_PAUSED;
                break;
            case AssistContract.Mode.STATUS_DEACTIVATED:
                modeStatus = ANALYTICS_MODE_STATUS_DEACTIVATED;
                break;
            case AssistContract.Mode.STATUS_ACTIVE:
                modeStatus = ANALYTICS_MODE_STATUS_ACTIVE;
                break;
            default:
                modeStatus = ANALYTICS_MODE_STATUS_UNKNOWN;
                break;
        }

        return modeStatus;
    }

    /**
     * Convenience method for translating an action status to a human readable status.
     *
     * @param assistActionStatus
     * @return The human readable string for the action status
     */
    private static final String getAnalyticsActionStatus(int assistActionStatus) {
        String actionStatus;
        // Only codes 1, 2 and 5 have names here. Codes 0, 3, 4 and any others become "UNKNOWN",
        // unlike the mode mapping.
        switch (assistActionStatus) {
            case AssistContract.Action.STATUS_DISABLED:
                actionStatus = ANALYTICS_ACTION_STATUS_DISABLED;
                break;
            case AssistContract.Action.STATUS_ENABLED:
                actionStatus = ANALYTICS_ACTION_STATUS_ENABLED;
                break;
            case AssistContract.Action.STATUS_ACTIVE:
                actionStatus = ANALYTICS_ACTION_STATUS_ACTIVE;
                break;
            default:
                actionStatus = ANALYTICS_ACTION_STATUS_UNKNOWN;
                break;
        }

        return actionStatus;
    }
}
