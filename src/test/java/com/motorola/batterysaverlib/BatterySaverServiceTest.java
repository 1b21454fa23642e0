/*
 * Robolectric tests of how the battery saver reacts to platform broadcasts and to the low-battery
 * rule's state. Each test sets the battery through battery(), sends an intent, then checks the
 * saver notification and the recorded sync states. syncStates() is a running list, so each
 * assertion repeats every earlier entry, and an empty list means no restriction change was
 * recorded.
 */
package com.motorola.batterysaverlib;

import static com.motorola.assist.AppHost.app;
import static com.motorola.assist.AppHost.notification;
import static com.motorola.batterysaverlib.BatteryPlatform.SAVER_NOTIFICATION;
import static com.motorola.batterysaverlib.BatteryPlatform.SUGGESTION_NOTIFICATION;
import static com.motorola.batterysaverlib.BatteryPlatform.battery;
import static com.motorola.batterysaverlib.BatteryPlatform.broadcast;
import static com.motorola.batterysaverlib.BatteryPlatform.legacyRuleState;
import static com.motorola.batterysaverlib.BatteryPlatform.ruleState;
import static com.motorola.batterysaverlib.BatteryPlatform.syncStates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.motorola.assist.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BatterySaverServiceTest {

    /** With the saver on, a low battery restricts background data until power comes back. */
    @Test
    public void lowBatteryRestrictsBackgroundDataWhileTheSaverIsOn() {
        // With the rule turned on at 50 and no charger, legacyRuleState already reads 1 but no
        // sync change is recorded, because the restriction waits for a low battery.
        battery(50, false);
        ruleState(true);
        assertEquals(1, legacyRuleState());
        assertTrue(syncStates().isEmpty());

        // The low broadcast while unplugged posts an ongoing saver notification and records
        // "false" as the first sync entry.
        battery(15, false);
        broadcast(Intent.ACTION_BATTERY_LOW);
        Notification shown = notification(SAVER_NOTIFICATION);
        assertNotNull(shown);
        // FLAG_ONGOING_EVENT is one bit among the flags, so it is tested with a mask rather than
        // by equality.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Battery saver is on", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Arrays.asList("false"), syncStates());

        // Connecting power cancels the notification and appends "true", which lifts the
        // restriction.
        battery(15, true);
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertNull(notification(SAVER_NOTIFICATION));
        assertEquals(Arrays.asList("false", "true"), syncStates());

        // After the rule is turned off, legacyRuleState reads 0 and a further low broadcast posts
        // nothing, yet by the end the list has gained a third entry, "true".
        battery(15, false);
        ruleState(false);
        assertEquals(0, legacyRuleState());
        broadcast(Intent.ACTION_BATTERY_LOW);
        assertNull(notification(SAVER_NOTIFICATION));
        assertEquals(Arrays.asList("false", "true", "true"), syncStates());
    }

    /** Charging holds the restriction off; unplugging while low brings it back; okay lifts it. */
    @Test
    public void chargerAndBatteryOkayDecideTheRestriction() {
        // While plugged in at 10, the low broadcast neither notifies nor records anything.
        battery(10, true);
        ruleState(true);
        broadcast(Intent.ACTION_BATTERY_LOW);
        assertNull(notification(SAVER_NOTIFICATION));
        assertTrue(syncStates().isEmpty());

        // Unplugging while the level stays at 10 is enough to restrict, with no fresh low
        // broadcast.
        battery(10, false);
        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        assertNotNull(notification(SAVER_NOTIFICATION));
        assertEquals(Arrays.asList("false"), syncStates());

        // At 20 the okay broadcast cancels the notification and appends "true".
        battery(20, false);
        broadcast(Intent.ACTION_BATTERY_OKAY);
        assertNull(notification(SAVER_NOTIFICATION));
        assertEquals(Arrays.asList("false", "true"), syncStates());
    }

    /**
     * Boot applies the saved state: a pending suggestion shows at once when the battery is
     * already low, and a saver turned on before a restart restricts again.
     */
    @Test
    public void bootAppliesTheSavedState() {
        // Boot with no rule on and the battery already at 10 posts the suggestion straight away.
        battery(10, false);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(notification(SUGGESTION_NOTIFICATION));

        // Turning the rule on replaces the suggestion with the saver notification.
        ruleState(true);
        assertNull(notification(SUGGESTION_NOTIFICATION));
        assertNotNull(notification(SAVER_NOTIFICATION));

        // Every notification is cancelled first, so the saver notification after the second boot
        // must come from kept state and not from one left over.
        app().getSystemService(NotificationManager.class).cancelAll();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(notification(SAVER_NOTIFICATION));
        // There are two "false" entries: one from turning the rule on and one from the boot that
        // restores it.
        assertEquals(Arrays.asList("false", "false"), syncStates());
    }

    /** Only the low-battery rule turns the saver on. */
    @Test
    public void anotherRulesStateChangesNothing() {
        battery(10, false);
        // This intent names a rule other than the low-battery one, so the legacy state stays 0,
        // nothing is posted and no sync state is recorded.
        Intent other = new Intent("com.motorola.contextual.smartrules.rulestate");
        other.putExtra("com.motorola.contextual.smartrules.changedrule", "com.motorola.smartactions.other.1");
        other.putExtra("com.motorola.contextual.smartrules2.enablerule", true);
        AppHost.deliver(other);
        assertEquals(0, legacyRuleState());
        assertNull(notification(SAVER_NOTIFICATION));
        assertTrue(syncStates().isEmpty());
    }
}
