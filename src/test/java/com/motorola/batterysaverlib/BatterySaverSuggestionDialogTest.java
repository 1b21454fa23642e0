/*
 * Follows the battery saver suggestion from the boot and low-battery broadcasts to the dialog
 * activity its notification opens, then checks that the dialog's positive button turns the saver
 * on. The notification's content intent is read back through Robolectric's PendingIntent shadow
 * and used to build the activity, so the test starts the same component a tap would.
 */
package com.motorola.batterysaverlib;

import static com.motorola.assist.AppHost.app;
import static com.motorola.assist.AppHost.notification;
import static com.motorola.batterysaverlib.BatteryPlatform.SAVER_NOTIFICATION;
import static com.motorola.batterysaverlib.BatteryPlatform.SUGGESTION_NOTIFICATION;
import static com.motorola.batterysaverlib.BatteryPlatform.battery;
import static com.motorola.batterysaverlib.BatteryPlatform.broadcast;
import static com.motorola.batterysaverlib.BatteryPlatform.legacyRuleState;
import static com.motorola.batterysaverlib.BatteryPlatform.syncStates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.motorola.assist.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BatterySaverSuggestionDialogTest {

    /** The first low battery after boot suggests the saver once; the dialog's OK turns it on. */
    @Test
    public void suggestionShowsOnceAndItsOkTurnsTheSaverOn() {
        // Boot at 60 posts no suggestion; the later low broadcast at 14 posts it.
        battery(60, false);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        battery(14, false);
        broadcast(Intent.ACTION_BATTERY_LOW);
        Notification suggestion = notification(SUGGESTION_NOTIFICATION);
        assertNotNull(suggestion);
        assertEquals("Battery is low: save power?", suggestion.extras.getString(Notification.EXTRA_TITLE));

        // Once the first suggestion is cancelled, a second low broadcast posts none, so the
        // suggestion appears only once, and nothing has turned the saver on yet.
        app().getSystemService(NotificationManager.class).cancel(SUGGESTION_NOTIFICATION);
        broadcast(Intent.ACTION_BATTERY_LOW);
        assertNull(notification(SUGGESTION_NOTIFICATION));
        assertEquals(0, legacyRuleState());

        Intent tapped = shadowOf(suggestion.contentIntent).getSavedIntent();
        assertEquals(BatterySaverSuggestionDialog.class.getName(), tapped.getComponent().getClassName());
        BatterySaverSuggestionDialog dialog =
                Robolectric.buildActivity(BatterySaverSuggestionDialog.class, tapped).setup().get();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle() is called before the checks so the work started by the click has run.
        AppHost.settle();

        // OK leaves the rule on, the saver notification up and one "false" sync state, starts the
        // power usage summary screen and finishes the dialog.
        assertEquals(1, legacyRuleState());
        assertNotNull(notification(SAVER_NOTIFICATION));
        assertEquals(Arrays.asList("false"), syncStates());
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY,
                shadowOf(dialog).getNextStartedActivity().getAction());
        assertTrue(dialog.isFinishing());
    }
}
