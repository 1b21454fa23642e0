/*
 * Tests the settings screen, reached through the cards screen's options menu. openSettings
 * performs menu_settings, advances the clock 1000 and follows the activity the cards screen
 * started. The row titles are compared as an ordered list against UiHost.rows. Rows are then
 * clicked one after another on the same settings activity. Clearing drive_supported in preferences
 * before settings open removes the Driving and Bluetooth audio rows.
 */
package com.motorola.assist.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.ui.UiHost;
import com.motorola.assist.ui.preference.PrefDriveSetting;
import com.motorola.assist.ui.preference.PrefMeetingSetting;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.hanashi.R;
import com.motorola.hanashi.ui.InceptionPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The settings screen, opened from the cards' menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    // With drive and location support every row shows, and each opens its screen.
    @Test
    public void rowsShowPerSupportAndOpenTheirScreens() {
        Activity settings = openSettings(UiHost.optInAndStart());
        // The order matters: the whole list must equal the rows as shown, top to bottom.
        String[] rows = {"Driving", "Meeting", "Home", "Work", "Bluetooth audio", "Show notification", "Privacy",
            "Location learning"};
        assertEquals(Arrays.asList(rows), UiHost.rows(settings));

        assertTrue(User.clickRow(settings, R.string.settings_driving_title) instanceof PrefDriveSetting);
        assertTrue(User.clickRow(settings, R.string.settings_meeting_title) instanceof PrefMeetingSetting);
        assertTrue(User.clickRow(settings, R.string.settings_bluetooth_title) instanceof InceptionPickerActivity);
        // Location is turned on before the Work row is tapped; that row is checked through the
        // intent it starts, which must name LocationPickerActivity and carry "work" as
        // extra_location_config.
        User.locationOn();
        User.tapRow(settings, R.string.title_work);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(LocationPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("work", picker.getStringExtra("extra_location_config"));
        assertTrue(User.clickRow(settings, R.string.settings_privacy_title) instanceof PrivacyActivity);
        // Privacy is clicked last, because after it the settings screen is finishing.
        assertTrue(settings.isFinishing());
    }

    // Without drive support the driving and talk-to-me rows are gone.
    @Test
    public void withoutDriveSupportDrivingRowsAreRemoved() {
        Activity cards = UiHost.optInAndStart();
        // This is written after the cards start but before settings open, so the settings list is
        // built with drive support off.
        Prefs.getPreferences(cards).edit().putBoolean("drive_supported", false).commit();
        String[] rows = {"Meeting", "Home", "Work", "Show notification", "Privacy", "Location learning"};
        assertEquals(Arrays.asList(rows), UiHost.rows(openSettings(cards)));
    }

    private static Activity openSettings(Activity cards) {
        shadowOf(cards).getOptionsMenu().performIdentifierAction(R.id.menu_settings, 0);
        // One second of clock time lets the menu's start of settings complete before follow()
        // reads it.
        AppHost.passTime(1000);
        return AppHost.follow(cards);
    }
}
