/*
 * Tests the dialog behind the ringer's conflict notification, including storing its don't-show
 * choice. A calendar holds an accepted event in progress, zen_mode is set to 1 in global settings,
 * and the meeting ringer action is enabled; together these produce notification 400. The test
 * launches the dialog with the intent saved in that notification's content PendingIntent. It ticks
 * the box and presses OK, then checks that SHOW is false and the cards screen opened. Relaunching
 * with the same intent shows the box already ticked.
 */
package com.motorola.assist.ui.screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.provider.CalendarContract.Attendees;
import android.provider.Settings;
import android.widget.CheckBox;

import com.motorola.assist.AppHost;
import com.motorola.assist.CalendarContent;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.ui.UiHost;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.hanashi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The zen-mode conflict dialog, from the ringer's conflict notification. */
@RunWith(RobolectricTestRunner.class)
public class ZenModeConflictSettingsTest {
    /**
     * Preference key for the choice; reads default to true, so only a stored false passes.
     */
    private static final String SHOW = "com.motorola.assist.pref.SHOW_CONFLICT_NOTIFICATION";

    // A meeting silences the ringer while Do Not Disturb is on: the notification's tap opens the
    // dialog, which explains it; "don't show again" and OK store the choice and open the app, and
    // the dialog shows the stored choice next time.
    @Test
    public void conflictDialogStoresTheChoice() throws Exception {
        CalendarContent calendars = CalendarContent.register();
        long now = System.currentTimeMillis();
        // The event runs from one minute ago (now − 60000 ms) to an hour ahead (now + 3600000 ms),
        // so it is under way when the engine checks.
        calendars.addEvent(calendars.addCalendar("me@example.com", "Work"), now - 60000, now + 3600000,
                "title", "Review", "selfAttendeeStatus", Attendees.ATTENDEE_STATUS_ACCEPTED);
        Activity cards = UiHost.optInAndStart();
        Settings.Global.putInt(cards.getContentResolver(), "zen_mode", 1);
        EngineRun.enable("com.motorola.assist.actions.ringer.meeting");

        Notification conflict = AppHost.notification(400);
        assertNotNull(conflict);
        // getSavedIntent returns the intent wrapped in the PendingIntent, so launching it follows
        // the same path as a tap.
        Intent tap = shadowOf(conflict.contentIntent).getSavedIntent();
        Activity dialog = AppHost.launch(ZenModeConflictSettings.class, tap);
        assertNotNull(User.find(dialog.getWindow().getDecorView(), cards.getString(R.string.conflict_activity_text)));
        CheckBox dontShow = dialog.findViewById(R.id.checkBox_conflict_notification);
        // No choice has been stored yet, so the box starts unticked.
        assertFalse(dontShow.isChecked());

        User.click(dialog, dontShow);
        Activity next = User.click(dialog, dialog.findViewById(R.id.okayButton));
        assertFalse(Prefs.getPreferences(cards).getBoolean(SHOW, true));
        assertTrue(next instanceof CardsActivity);

        // The same tap intent is reused; the ticked box must come from the stored preference, not
        // from the earlier dialog instance.
        dialog = AppHost.launch(ZenModeConflictSettings.class, tap);
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkBox_conflict_notification)).isChecked());
        User.click(dialog, dialog.findViewById(R.id.okayButton));
        // Pressing OK with the box still ticked keeps the stored value false.
        assertFalse(Prefs.getPreferences(cards).getBoolean(SHOW, true));
    }
}
