package com.motorola.batterysaverlib;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;

import com.motorola.assist.AppHost;

import java.util.ArrayList;
import java.util.List;

/**
 * What the platform and the rules app do around the battery saver in these tests: the sticky
 * battery state, the rules app's rule state, and reads of what the saver did.
 */
public final class BatteryPlatform {

    public static final String RULE_KEY = "com.motorola.smartactions.low_battery.action.1";
    static final int SAVER_NOTIFICATION = 3200;
    static final int SUGGESTION_NOTIFICATION = 3201;

    private BatteryPlatform() {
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
        AppHost.app().sendStickyBroadcast(state);
    }

    /** A broadcast from the platform, with nothing but its action. */
    static void broadcast(String action) {
        AppHost.deliver(new Intent(action));
    }

    /** The rules app turning the low-battery rule on or off. */
    public static void ruleState(boolean enable) {
        Intent intent = new Intent("com.motorola.contextual.smartrules.rulestate");
        intent.putExtra("com.motorola.contextual.smartrules.changedrule", RULE_KEY);
        intent.putExtra(enable ? "com.motorola.contextual.smartrules2.enablerule"
                : "com.motorola.contextual.smartrules2.disablerule", true);
        AppHost.deliver(intent);
    }

    /** The rule state as the legacy rules query reports it, one row: 1 on, 0 off. */
    public static int legacyRuleState() {
        try (Cursor cursor = AppHost.app().getContentResolver().query(
                Uri.parse("content://com.motorola.contextual.smartrules2/Rule"),
                new String[] { "Ena" }, "Key=?", new String[] { RULE_KEY }, null)) {
            assertEquals(1, cursor.getCount());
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
        for (Intent intent : AppHost.broadcasts("com.motorola.contextual.actions.Sync")) {
            String config = intent.getStringExtra("com.motorola.smartactions.intent.extra.CONFIG");
            int at = config.indexOf("B.state=");
            states.add(config.substring(at + 8, config.indexOf(';', at)));
        }
        return states;
    }
}
