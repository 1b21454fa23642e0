package com.motorola.batterysaverlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;

import com.motorola.assist.AppHost;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * What the platform and the rules app do around the battery saver in these tests: the sticky
 * battery state, broadcasts delivered as the platform delivers them (to the manifest receivers
 * that are enabled at that moment, which Robolectric's own delivery does not check), and reads of
 * what the saver did.
 */
final class BatteryPlatform {

    static final String RULE_KEY = "com.motorola.smartactions.low_battery.action.1";
    static final int SAVER_NOTIFICATION = 3200;
    static final int SUGGESTION_NOTIFICATION = 3201;

    private BatteryPlatform() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The sticky battery state, as the battery service sends it. */
    static void battery(int level, boolean charging) {
        Intent state = new Intent(Intent.ACTION_BATTERY_CHANGED);
        state.putExtra(BatteryManager.EXTRA_PRESENT, true);
        state.putExtra(BatteryManager.EXTRA_LEVEL, level);
        state.putExtra(BatteryManager.EXTRA_SCALE, 100);
        state.putExtra(BatteryManager.EXTRA_STATUS, charging
                ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        state.putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        app().sendStickyBroadcast(state);
    }

    /**
     * A broadcast from outside the app, handed as the platform hands it to a manifest receiver: a
     * new instance of each receiver that takes it and is enabled at that moment. Robolectric's own
     * delivery ignores the enabled state (and an explicit intent still reaches every receiver
     * whose filter matches).
     */
    static void broadcast(Intent intent) {
        for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                BroadcastReceiver receiver = Class.forName(info.activityInfo.name)
                        .asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
                receiver.onReceive(app(), new Intent(intent));
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
        }
        AppHost.settle();
    }

    static void broadcast(String action) {
        broadcast(new Intent(action));
    }

    /** The rules app turning the low-battery rule on or off. */
    static void ruleState(boolean enable) {
        Intent intent = new Intent("com.motorola.contextual.smartrules.rulestate");
        intent.putExtra("com.motorola.contextual.smartrules.changedrule", RULE_KEY);
        intent.putExtra(enable ? "com.motorola.contextual.smartrules2.enablerule"
                : "com.motorola.contextual.smartrules2.disablerule", true);
        broadcast(intent);
    }

    /** The rule state as the legacy rules query reports it: 1 on, 0 off. */
    static int legacyRuleState() {
        try (Cursor cursor = app().getContentResolver().query(
                Uri.parse("content://com.motorola.contextual.smartrules2/Rule"),
                new String[] { "Ena" }, "Key=?", new String[] { RULE_KEY }, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * The sync states the restriction broadcasts asked for, oldest first: "false" restricts
     * background data, "true" lifts the restriction.
     */
    static List<String> syncStates() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("com.motorola.contextual.actions.Sync".equals(intent.getAction())) {
                String config = intent.getStringExtra("com.motorola.smartactions.intent.extra.CONFIG");
                int at = config.indexOf("B.state=");
                states.add(config.substring(at + 8, config.indexOf(';', at)));
            }
        }
        return states;
    }

    static Notification notification(int id) {
        NotificationManager manager =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }
}
