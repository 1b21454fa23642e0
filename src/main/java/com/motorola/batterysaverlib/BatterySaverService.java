/*
 * Runs the battery saver logic on an IntentService worker thread, reacting to boot, battery low
 * and okay, power plug changes and rule-state broadcasts. Two persisted flags in BatterySaverPrefs
 * choose the behaviour. When saver is on, low battery while unplugged shows an ongoing
 * notification and broadcasts a request to restrict background data. When saver is off but the
 * suggestion flag is set, low battery shows a suggestion notification, after which that flag is
 * cleared. The service also enables or disables BatterySuggestionReceiver and
 * BatteryNotificationReceiver to match the mode, and logs analytics events on transitions.
 */
package com.motorola.batterysaverlib;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import com.motorola.batterysaverlib.utils.AnalyticsHelper;
import com.motorola.contextaware.common.util.Logger;

public class BatterySaverService extends IntentService {
    /**
     * Compared with the changed-rule extra; only broadcasts naming this rule alter the battery
     * saver state.
     */
    public static final String BATTERY_RULE_KEY= "com.motorola.smartactions.low_battery.action.1";

    public static final String EXTRA_VERSION = "com.motorola.smartactions.intent.extra.VERSION";
    /**
     * Sent both as an extra and inside the config string; as a Double it appears in text as 1.0.
     */
    public static final Double EXTRA_VERSION_VALUE= 1.0;

    public static final String EXTRA_COMMAND = "com.motorola.smartactions.intent.extra.EVENT";
    public static final String COMMAND_FIRE = "fire_request";

    public static final String EXTRA_CONFIG = "com.motorola.smartactions.intent.extra.CONFIG";

    public static final String EXTRA_REQUEST_ID = "com.motorola.smartactions.intent.extra.REQUEST_ID";
    /**
     * The request id is the rule key with a fixed suffix appended.
     */
    public static final String EXTRA_REQUEST_ID_VALUE = BATTERY_RULE_KEY + ".child.1:21";

    public static final String EXTRA_SAVE_DEFAULT = "com.motorola.smartactions.intent.extra.SAVE_DEFAULT";
    public static final boolean EXTRA_SAVE_DEFAULT_VALUE = true;

    /**
     * Receivers of the restrict-data broadcast must hold this permission to get it.
     */
    public static final String PERM_ACTION_PUBLISHER = "com.motorola.contextual.permission.FW.QUICKACTION";

    public static final String ACTION_RULE_STATE_CHANGED = "com.motorola.contextual.smartrules.rulestate";
    public static final String MM_ENABLE_RULE = "com.motorola.contextual.smartrules2.enablerule";
    public static final String MM_DISABLE_RULE = "com.motorola.contextual.smartrules2.disablerule";
    public static final String MM_CHANGED_RULE = "com.motorola.contextual.smartrules.changedrule";

    private static final String TAG = "BatterySaverService";

    /**
     * Compared with the raw EXTRA_LEVEL value: a level of 15 counts as low, while 16 does not.
     */
    public static final double DEFAULT_BATTERY_LOW_LEVEL = 16; 

    /**
     * Separate ids let the ongoing saver notification and the suggestion notification be cancelled
     * independently.
     */
    private static final int BATTERY_NOTIFICATION_ID = 3200;
    public static final int BATTERY_SUGGESTION_ID = 3201;

    private static final String RESTRICTED_FLAG_INTENT_ACTION =
            "com.motorola.contextual.actions.Sync";

    public BatterySaverService() {
        super("BatterySaverService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        Logger.d(TAG, "Handle intent: action - ", action);
        // Every Throwable is caught, so a failing handler only logs and the worker goes on to the
        // next intent.
        try {
            handleIntent(action, intent);
        } catch (Throwable ex) {
            Logger.e(TAG, ex, " Error handling battery saver intent: ", action);
        }
    }

    private void handleIntent(String action, Intent intent) {
        Logger.i(TAG, "Processing intent : " + intent.toUri(0));

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            processBootCompleted();
        } else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            processBatteryLow();
        } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
            processBatteryOkay();
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            processPowerConnected();
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            processPowerDisconnected();
        } else if (ACTION_RULE_STATE_CHANGED.equals(action)) {
            processBatterySaverFlag(intent);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Package replacement reuses the boot path, so component states and data restriction
            // are applied again.
            processBootCompleted();
        } else {
            Logger.w(TAG, "Unknown intent: " + intent);
        }
    }

    /**
     * Restores receiver states and data restriction from the stored flags. With saver on, the
     * notification receiver is enabled, the suggestion receiver is disabled, and restriction
     * follows the battery state. With saver off but the suggestion allowed, a low battery shows
     * the suggestion at once, which also disables its receiver; otherwise the suggestion receiver
     * is enabled to wait. With neither flag set, both receivers are disabled.
     */
    private void processBootCompleted() {
        if (BatterySaverPrefs.getBatterySaverState(getApplicationContext())) {
            setComponentEnabled(BatterySuggestionReceiver.class, false);
            setComponentEnabled(BatteryNotificationReceiver.class, true);
            // Make sure to enable/Disable data usage in case of device restart
            if (isLowBattery() && !isCharging()) {
                showBatteryNotification();
                setAppRestrictBackground(true);
            } else {
                setAppRestrictBackground(false);
            }
        } else if (BatterySaverPrefs.getBatterySaverDisplaySuggestion(getApplicationContext())) {
            setComponentEnabled(BatteryNotificationReceiver.class, false);
            if (isLowBattery()) {
                showBatterySuggestion();
            } else {
                setComponentEnabled(BatterySuggestionReceiver.class, true);
            }
        } else {
            setComponentEnabled(BatterySuggestionReceiver.class, false);
            setComponentEnabled(BatteryNotificationReceiver.class, false);
        }
    }

    private void processBatteryLow() {
        //Low battery - enable app restrict data and notification
        if (!isCharging()) {
            if (BatterySaverPrefs.getBatterySaverState(getApplicationContext())) {
                showBatteryNotification();
                setAppRestrictBackground(true);
            } else if (BatterySaverPrefs.getBatterySaverDisplaySuggestion(getApplicationContext())) {
                showBatterySuggestion();
            }
        }
    }

    private void processBatteryOkay() {
        //Battery Okay - disable app restrict data and notification
        if (BatterySaverPrefs.getBatterySaverState(getApplicationContext())) {
            setAppRestrictBackground(false);
        }
        clearNotification(BATTERY_NOTIFICATION_ID);
    }

    private void processPowerConnected() {
        //Battery charging - disable app restrict data and notification
        if (BatterySaverPrefs.getBatterySaverState(getApplicationContext())) {
            setAppRestrictBackground(false);
        }
        clearNotification(BATTERY_NOTIFICATION_ID);
    }

    private void processPowerDisconnected() {
        //Charging removed - enable app restrict data and notification
        if (isLowBattery() && BatterySaverPrefs.getBatterySaverState(getApplicationContext())) {
            showBatteryNotification();
            setAppRestrictBackground(true);
        }
    }

    /**
     * Acts only when the changed-rule extra names BATTERY_RULE_KEY. Any such change first disables
     * the suggestion receiver and cancels the suggestion notification. A true enable extra turns
     * saver on; otherwise a true disable extra turns it off. If neither is true, only the
     * suggestion cleanup happens.
     */
    private void processBatterySaverFlag(Intent intent) {
        try {
            if (intent.hasExtra(MM_CHANGED_RULE)) {
                String changedRule = intent.getStringExtra(MM_CHANGED_RULE);
                if (changedRule.equals(BatterySaverService.BATTERY_RULE_KEY)) {
                    setComponentEnabled(BatterySuggestionReceiver.class, false);
                    clearNotification(BATTERY_SUGGESTION_ID);
                    if (intent.hasExtra(MM_ENABLE_RULE) && intent.getBooleanExtra(MM_ENABLE_RULE, false)) {
                        // Enable battery saver mode
                        BatterySaverPrefs.setBatterySaverState(getApplicationContext(), true);
                        setComponentEnabled(BatteryNotificationReceiver.class, true);
                        //Handling 2 edge scenarios - charging or not charging to disable app restrict data
                        if (isLowBattery() && !isCharging()) {
                            showBatteryNotification();
                            setAppRestrictBackground(true);
                        }
                        AnalyticsHelper.logLowBatteryEvent(getApplicationContext(), "ENABLED");
                    } else if (intent.hasExtra(MM_DISABLE_RULE) && intent.getBooleanExtra(MM_DISABLE_RULE, false)) {
                        // disable battery saver
                        setComponentEnabled(BatteryNotificationReceiver.class, false);
                        BatterySaverPrefs.setBatterySaverState(getApplicationContext(), false);
                        clearNotification(BATTERY_NOTIFICATION_ID);
                        setAppRestrictBackground(false);
                        AnalyticsHelper.logLowBatteryEvent(getApplicationContext(), "DISABLED");
                    }
                }
            }
        } catch (NullPointerException ex) {
        }
    }

    /**
     * Broadcasts a fire request to the sync action, with a config string in intent-URI form whose
     * boolean state is the inverse of the argument. For example, state true builds
     * #Intent;d.com.motorola.smartactions.intent.extra.CONFIG_VERSION=1.0;B.state=false;end, which
     * turns sync off.
     */
    private void setAppRestrictBackground(boolean state) {
        Intent it = new Intent();
        it.setAction(RESTRICTED_FLAG_INTENT_ACTION);
        it.putExtra(EXTRA_COMMAND, COMMAND_FIRE);
        it.putExtra(EXTRA_VERSION, EXTRA_VERSION_VALUE);
        // Including stopped packages lets receivers in apps that are in the stopped state still
        // get the broadcast.
        it.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        it.putExtra(EXTRA_REQUEST_ID, EXTRA_REQUEST_ID_VALUE);
        it.putExtra(EXTRA_SAVE_DEFAULT, EXTRA_SAVE_DEFAULT_VALUE);
        // Restricting background data means the sync state is turned off
        String data = new StringBuilder()
                .append("#Intent;")
                .append("d.").append("com.motorola.smartactions.intent.extra.CONFIG_VERSION").append("=")
                .append(EXTRA_VERSION_VALUE).append(";")
                .append("B.state=").append((state) ? "false" : "true")
                .append(";")
                .append("end")
                .toString();
        it.putExtra(EXTRA_CONFIG, data);
        getApplicationContext().sendBroadcast(it, PERM_ACTION_PUBLISHER);

        // Each call logs both a data-restrict and a low-battery event, whether or not the state
        // actually changed.
        if (state) {
            AnalyticsHelper.logDataRestrictEvent(getApplicationContext(), "ACTIVE");
            AnalyticsHelper.logLowBatteryEvent(getApplicationContext(), "ACTIVE");
        } else {
            AnalyticsHelper.logDataRestrictEvent(getApplicationContext(), "DISABLED");
            AnalyticsHelper.logLowBatteryEvent(getApplicationContext(), "DISABLED");
        }
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver, which returns
     * the last battery broadcast without leaving a registration. Both charging and full status
     * count as charging; a missing status gives -1, which counts as not charging.
     */
    private boolean isCharging() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        int cs =
                getApplicationContext().registerReceiver(null, ifilter)
                        .getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return cs == BatteryManager.BATTERY_STATUS_CHARGING ||
                cs == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Uses the same sticky read as isCharging. A missing level defaults to 200, which is not below
     * the threshold, so an unknown level counts as not low.
     */
    private boolean isLowBattery() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        int batteryLevel =
                getApplicationContext().registerReceiver(null, ifilter)
                        .getIntExtra(BatteryManager.EXTRA_LEVEL, 200);
        return batteryLevel < DEFAULT_BATTERY_LOW_LEVEL;
    }

    /**
     * Posts an ongoing notification that opens the system power usage summary when tapped. Posting
     * again under BATTERY_NOTIFICATION_ID replaces the earlier copy instead of adding another.
     */
    private void showBatteryNotification() {
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = new Notification.BigTextStyle(new Notification.Builder(this)
                .setContentTitle(
                        getResources().getString(R.string.notification_suggestion_battery_activated_title))
                .setContentText(getResources().getString(R.string.notification_battery_saver_bgdata_restricted))
                .setSmallIcon(R.drawable.ic_notification_batterysaver).setOngoing(true))
                .bigText(getResources().getString(R.string.notification_battery_saver_bgdata_restricted)).build();
        n.tickerText = getResources().getString(R.string.notification_suggestion_battery_activated_title);

        Intent it = new Intent();
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        it.setAction(Intent.ACTION_POWER_USAGE_SUMMARY);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it,
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        n.contentIntent = contentIntent;

        mNotificationManager.notify(BATTERY_NOTIFICATION_ID, n);
    }

    /**
     * Clears the suggestion flag and disables the suggestion receiver before posting, so later
     * low-battery events skip the suggestion until the flag is set again. The notification
     * auto-cancels and opens BatterySaverSuggestionDialog within this package.
     */
    private void showBatterySuggestion() {
        setComponentEnabled(BatterySuggestionReceiver.class, false);
        BatterySaverPrefs.setBatterySaverDisplaySuggestion(getApplicationContext(), false);
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = new Notification.BigTextStyle(new Notification.Builder(this)
                .setContentTitle(
                        getResources().getString(R.string.notification_suggestion_battery_subtitle))
                .setContentText(getResources().getString(R.string.notification_suggestion_battery_long))
                .setSmallIcon(R.drawable.ic_notification_batterysaver).setAutoCancel(true))
                .bigText(getResources().getString(R.string.notification_suggestion_battery_long)).build();
        n.tickerText = getResources().getString(R.string.notification_suggestion_battery_title);

        Intent it = new Intent(this, BatterySaverSuggestionDialog.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        it.setPackage(getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it,
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        n.contentIntent = contentIntent;

        mNotificationManager.notify(BATTERY_SUGGESTION_ID, n);

        AnalyticsHelper.logBatterySuggestionEvent(getApplicationContext(), "ACTIVE");
    }

    private void clearNotification(int id) {
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);

        // Only cancelling the suggestion logs an analytics event.
        if (id == BATTERY_SUGGESTION_ID) {
            AnalyticsHelper.logBatterySuggestionEvent(getApplicationContext(), "DISABLED");
        }
    }

    /**
     * Writes the component state only when it differs from the current setting, so
     * BatterySuggestionReceiver analytics are logged only on real transitions. DONT_KILL_APP keeps
     * the process alive through the change. A component at its manifest default reads as DEFAULT,
     * which never equals ENABLED or DISABLED, so the first call for it always writes.
     */
    private void setComponentEnabled(Class componentClass, boolean enabled) {
        Logger.d(TAG, "setComponentEnabled: " + componentClass.getSimpleName() + "- enabled: " + enabled);
        PackageManager pm = getPackageManager();
        if (pm != null) {
            final int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

            final int currSt =
                    pm.getComponentEnabledSetting(new ComponentName(this, componentClass));

            if (currSt != state) {
                pm.setComponentEnabledSetting(new ComponentName(this, componentClass),
                        state, PackageManager.DONT_KILL_APP);

                if (componentClass == BatterySuggestionReceiver.class) {
                    if (enabled) {
                        AnalyticsHelper.logBatterySuggestionEvent(getApplicationContext(), "ENABLED");
                    } else {
                        AnalyticsHelper.logBatterySuggestionEvent(getApplicationContext(), "DISABLED");
                    }
                }
            } else {
                Logger.d(TAG, componentClass.getSimpleName() + " already in requested state: ",
                        (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED));
            }
        }
    }
}
