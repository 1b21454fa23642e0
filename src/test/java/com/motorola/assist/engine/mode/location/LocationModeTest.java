package com.motorola.assist.engine.mode.location;

import static com.motorola.assist.engine.EngineRun.actionStatus;
import static com.motorola.assist.engine.EngineRun.modeStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;
import com.motorola.context.ContextEngineProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The context engine's geofence states start and end home and work (DWELL, EXIT); LEARNED
 * raises the confirm-home alert; REMOVED disables home.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationModeTest {
    private static final String HOME = "Geofence=Home;Version=1.0";
    private static final String WORK = "Geofence=Work;Version=1.0";
    private static final String TALK_TO_ME_HOME = "com.motorola.hanashi.talktome.home";
    private static final String RINGER_WORK = "com.motorola.assist.actions.ringer.work";
    private static final int CONFIRM_HOME_ALERT = 303;

    @Test
    public void dwellStartsHomeAndWorkAndExitEndsThem() {
        AppHost.install();
        User.optIn();
        // The engine already sees the user at home when the home mode turns on: its answer to the
        // subscription starts the mode.
        report(HOME, "DWELL");
        EngineRun.enable(TALK_TO_ME_HOME);
        assertEquals(5, modeStatus("home"));
        assertEquals(5, actionStatus(TALK_TO_ME_HOME));

        // One location mode at a time: work waits behind home.
        EngineRun.enable(RINGER_WORK);
        report(WORK, "DWELL");
        assertEquals(3, modeStatus("work"));
        assertEquals(2, actionStatus(RINGER_WORK));

        report(HOME, "EXIT");
        assertEquals(2, modeStatus("home"));
        assertEquals(2, actionStatus(TALK_TO_ME_HOME));
        assertEquals(5, modeStatus("work"));
        assertEquals(5, actionStatus(RINGER_WORK));

        report(WORK, "EXIT");
        assertEquals(2, modeStatus("work"));
        assertEquals(2, actionStatus(RINGER_WORK));
    }

    @Test
    public void aLearnedHomeRaisesTheConfirmAlertAndARemovedOneDisablesHome() {
        AppHost.install();
        User.optIn();
        EngineRun.enable(TALK_TO_ME_HOME);
        assertNull(alert());
        report(HOME, "LEARNED");
        assertNotNull(alert());

        report(HOME, "REMOVED");
        assertEquals(1, actionStatus(TALK_TO_ME_HOME));
        assertEquals(1, modeStatus("home"));
    }

    private static void report(String config, String state) {
        AppHost.contextState(ContextEngineProvider.PUBLISHER_LOCATION, config, state);
    }

    private static android.app.Notification alert() {
        return AppHost.notification(CONFIRM_HOME_ALERT);
    }
}
