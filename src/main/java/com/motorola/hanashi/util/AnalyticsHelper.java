package com.motorola.hanashi.util;

import android.content.Context;

import com.motorola.checkin.utils.BaseAnalyticsHelper;

import java.util.HashMap;

/**
 * Provides utility functions for using the CheckIn Analytics client.
 */
public class AnalyticsHelper extends BaseAnalyticsHelper {
    /**
     * The events below group their attributes into one map; the key names ("type", "trigger",
     * "flowid", "result", "details") form the schema the analytics backend sees, so renaming one
     * splits the data.
     */
    private static final String TAG = "AnalyticsHelper";

    /**
     * Logs when a trigger is called for one of the flows
     *
     * @param context the package context
     * @param when the content of the trigger
     * @param where where the trigger came from
     */
    public static final void logTriggerEvent(Context context, String when, String where) {
        // "type" carries the trigger content and "trigger" carries its source, so the parameter
        // names and keys are crossed on purpose-free mapping; keep the pairing if reports depend
        // on it.
        HashMap<String, String> attr = new HashMap<String, String>();
        attr.put("type", when);
        attr.put("trigger", where);
        // Send out log
        sendLog(context, "HANASHI", attr);
    }

    /**
     * Helper method to log a HANASHI event
     *
     * @param context the package context
     * @param attr the list of attributes to pass with hana analytics event
     */
    public static final void logHanishiEvent(Context context, HashMap<String, String> attr) {
        // Send out log
        sendLog(context, "HANASHI", attr);

    }

    /**
     * Method to log Flow Status (Attempt & Success)
     *
     * @param context the application context
     * @param flowType the type of flow
     * @param flowId id of flow
     * @param result Pass or fail
     * @param details details of the result
     */
    public static final void logFlowDetailsEvent(Context context, String flowType, String flowId,
            String result, String details) {
        // A null argument is stored as a null value; HashMap accepts it, and the entry is still
        // sent.
        HashMap<String, String> attr = new HashMap<String, String>();
        attr.put("type", flowType);
        attr.put("flowid", flowId);
        attr.put("result", result);
        attr.put("details", details);
        // Send out log
        sendLog(context, "HANASHI", attr);
    }

    /**
     * Method to log Flow Status (Attempt & Success)
     *
     * @param context the application context
     * @param flowType the type of flow
     * @param flowId id of flow
     * @param result Pass or fail
     */
    public static final void logFlowResultEvent(Context context, String flowType, String flowId,
            String result) {
        HashMap<String, String> attr = new HashMap<String, String>();
        attr.put("type", flowType);
        attr.put("flowid", flowId);
        attr.put("result", result);
        // Send out log
        sendLog(context, "HANASHI", attr);
    }

    /**
     * Method to log Flow Status (Attempt & Success), where a flow id is not defined
     *
     * @param context the application context
     * @param flowType the type of flow
     * @param result Pass or fail
     * @param details details of the result
     */
    public static final void logFlowDetailsNoIdEvent(Context context, String flowType,
            String result, String details) {
        // Same shape as logFlowDetailsEvent but with no "flowid" key, for flows that have no id.
        HashMap<String, String> attr = new HashMap<String, String>();
        attr.put("type", flowType);
        attr.put("result", result);
        attr.put("details", details);
        // Send out log
        sendLog(context, "HANASHI", attr);
    }

    /**
     * Method to log the result of a config event
     *
     * @param context the application context
     * @param result Pass or fail
     */
    public static final void logConfigResultEvent(Context context, String result) {
        HashMap<String, String> attr = new HashMap<String, String>();
        attr.put("type", "config");
        attr.put("result", result);
        // Send out log
        sendLog(context, "HANASHI", attr);
    }

    /**
     * Logs a UI launch under the "APP" tag, unlike every other event here, which uses "HANASHI".
     * "app_ver" is "unknown" when the package lookup fails.
     */
    public static final void logLaunchUIEvent(Context context, String what) {
        HashMap<String, String> attr = new HashMap<String, String>();
        attr.put("type", what);
        attr.put("action", "UI_LAUNCH");
        String version = ApplicationInfo.getPackageVersion(context);
        attr.put("app_ver", version);
        // Send out log
        sendLog(context, "APP", attr);
    }
}
