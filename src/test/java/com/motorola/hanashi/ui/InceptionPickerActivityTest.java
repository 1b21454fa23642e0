/*
 * Opens talk-to-me's troubleshooting screen from the settings reached through the driving card and
 * picks each Bluetooth route in turn. It checks that the radio buttons and the saved
 * prefkey_use_sco flag agree, and reopening the screen after going back shows the choice is read
 * from preferences.
 */
package com.motorola.hanashi.ui;

import static com.motorola.assist.AppHost.app;
import static com.motorola.hanashi.ui.TalkToMeHost.back;
import static com.motorola.hanashi.ui.TalkToMeHost.click;
import static com.motorola.hanashi.ui.TalkToMeHost.install;
import static com.motorola.hanashi.ui.TalkToMeHost.openDrivingCard;
import static com.motorola.hanashi.ui.TalkToMeHost.openSettings;
import static com.motorola.hanashi.ui.TalkToMeHost.prefs;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioButton;

import com.motorola.hanashi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth audio route of talk-to-me, chosen from its settings, is kept. */
@RunWith(RobolectricTestRunner.class)
public class InceptionPickerActivityTest {

    @Test
    public void theChosenRouteIsKept() {
        install();
        Activity settings = openSettings(openDrivingCard());
        Activity route = click(settings, app().getString(R.string.hanashi_picker_troubleshooting));
        assertTrue(route instanceof InceptionPickerActivity);
        // A2DP is checked while no choice has been saved.
        assertTrue(checked(route, R.id.radio_a2dp));

        // Choosing SCO stores true at once, before the screen is left.
        click(route, app().getString(R.string.hanashi_inception_sco));
        assertTrue(useSco());
        back(route);

        // When the screen is reopened from the same settings screen, its radios show the stored
        // choice.
        route = click(settings, app().getString(R.string.hanashi_picker_troubleshooting));
        assertTrue(checked(route, R.id.radio_sco));
        assertFalse(checked(route, R.id.radio_a2dp));
        click(route, app().getString(R.string.hanashi_inception_a2dp));
        assertFalse(useSco());
        assertFalse(checked(route, R.id.radio_sco));
    }

    private static boolean useSco() {
        // A missing key reads as false, which matches the A2DP default.
        return prefs().getBoolean(app().getString(R.string.prefkey_use_sco), false);
    }

    private static boolean checked(Activity screen, int id) {
        return ((RadioButton) screen.findViewById(id)).isChecked();
    }
}
