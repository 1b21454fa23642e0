/*
 * Driving is made active by reporting drive states through the context engine provider, and its
 * ongoing notification is read by id 100. setUp opts in and enables the driving talk-to-me action,
 * so that drive reports can change the mode's status. drive settles after each report, so the
 * notification is already posted or cleared when the assertions run.
 */
package com.motorola.assist.ui.notifications.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.ui.UiHost;
import com.motorola.assist.ui.screens.SettingActivity;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ongoing notification of an active mode. */
@RunWith(RobolectricTestRunner.class)
public class ModeNotificationTest {

    private Activity cards;

    @Before
    public void setUp() throws Exception {
        cards = UiHost.optInAndStart();
        EngineRun.enable("com.motorola.hanashi.talktome.driving");
    }

    // Driving going active posts its ongoing notification; its stop action deactivates the mode,
    // which clears it.
    @Test
    public void activeModeIsNotifiedAndItsStopActionDeactivatesIt() throws Exception {
        assertNull(notification());
        // An InVehicle report posts an ongoing notification titled for driving, whose first action
        // is the stop action.
        drive("InVehicle");

        Notification shown = notification();
        assertNotNull(shown);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(cards.getString(R.string.title_driving), shadowOf(shown).getContentTitle().toString());
        assertEquals(cards.getString(R.string.mode_deactivate_driving), shown.actions[0].title.toString());

        // Sending the stop action's pending intent and settling puts driving at status 4 and
        // removes the notification.
        shown.actions[0].actionIntent.send();
        AppHost.settle();
        assertEquals(4, EngineRun.modeStatus("driving"));
        assertNull(notification());
    }

    // The settings switch clears the notification and keeps new ones away; turning it back on
    // shows the active mode again.
    @Test
    public void settingsSwitchTurnsNotificationsOffAndOn() throws Exception {
        drive("InVehicle");
        Activity settings = AppHost.launch(SettingActivity.class, new android.content.Intent(cards, SettingActivity.class));

        // The first click on the show-notification row turns notifications off and clears the
        // current one.
        User.clickRow(settings, R.string.settings_show_notification_title);
        assertNull(notification());
        // Leaving and re-entering the vehicle returns driving to status 5, yet no notification
        // appears while the setting is off.
        drive("None");
        drive("InVehicle");
        assertEquals(5, EngineRun.modeStatus("driving"));
        assertNull(notification());

        // Switching the setting back on posts the active mode again without another drive report.
        User.clickRow(settings, R.string.settings_show_notification_title);
        assertNotNull(notification());
    }

    private void drive(String state) {
        ContextEngineProvider.get(cards).reportState(ContextEngineProvider.PUBLISHER_DRIVE, null, state, "docked");
        AppHost.settle();
    }

    private Notification notification() {
        return AppHost.notification(100);
    }
}
