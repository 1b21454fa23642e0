/*
 * Checks that the driving and home talk-to-me actions turn the app's incoming-SMS and
 * incoming-call receivers on when their context starts, and off when it ends. Drive and location
 * states go in through AppHost.contextState. Listening is read from both receivers' component
 * states.
 */
package com.motorola.assist.actions.talktome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.actions.ActionRun;
import com.motorola.assist.engine.EngineRun;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.communicationListeners.IncomingCallReceiver;
import com.motorola.hanashi.communicationListeners.IncomingSmsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The talk-to-me action starts and stops talk-to-me with driving and with home. */
@RunWith(RobolectricTestRunner.class)
public class TalkToMeActionTest {

    // Driving, then home, start talk-to-me (its SMS and call listeners on) and their end
    // stops it.
    @Test
    public void drivingAndHomeStartAndStopTalkToMe() {
        AppHost.install();
        User.optIn();
        EngineRun.enable("com.motorola.hanashi.talktome.driving");
        EngineRun.enable("com.motorola.hanashi.talktome.home");
        // Enabling both actions alone leaves the receivers off; only a context start turns them
        // on.
        assertFalse(listening());

        AppHost.contextState(ContextEngineProvider.PUBLISHER_DRIVE, null, "InVehicle");
        assertTrue(listening());
        AppHost.contextState(ContextEngineProvider.PUBLISHER_DRIVE, null, "None");
        assertFalse(listening());

        // Home starts with a DWELL on the home geofence config and ends with EXIT.
        AppHost.contextState(ContextEngineProvider.PUBLISHER_LOCATION, ActionRun.CONFIG_HOME, "DWELL");
        assertEquals(5, EngineRun.modeStatus("home"));
        assertTrue(listening());
        AppHost.contextState(ContextEngineProvider.PUBLISHER_LOCATION, ActionRun.CONFIG_HOME, "EXIT");
        assertFalse(listening());
    }

    /** Whether talk-to-me listens for texts and calls: both its receivers enabled. */
    private static boolean listening() {
        // Both receivers must be enabled; one enabled alone counts as not listening.
        return enabled(IncomingSmsReceiver.class) && enabled(IncomingCallReceiver.class);
    }

    private static boolean enabled(Class<?> receiver) {
        // The check is for exactly COMPONENT_ENABLED_STATE_ENABLED, so the default and disabled
        // states both count as off.
        return AppHost.componentState(receiver) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}
