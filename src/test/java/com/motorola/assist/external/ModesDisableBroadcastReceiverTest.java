/*
 * Checks the path from a driving start to DISABLE_TTM_MODES when the microphone permission is
 * denied. The test enables both talk-to-me actions and the driving music action, denies
 * RECORD_AUDIO, then reports InVehicle. Exactly one DISABLE_TTM_MODES broadcast must follow, both
 * talk-to-me actions and the home mode drop to 1, driving stays at 5 through its music action, and
 * the SMS receiver is left not enabled.
 */
package com.motorola.assist.external;

import static com.motorola.assist.engine.EngineRun.actionStatus;
import static com.motorola.assist.engine.EngineRun.modeStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.Manifest;
import android.content.pm.PackageManager;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.communicationListeners.IncomingSmsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Talk-to-me launched without its permissions sends DISABLE_TTM_MODES, which turns both
 * talk-to-me actions off.
 */
@RunWith(RobolectricTestRunner.class)
public class ModesDisableBroadcastReceiverTest {
    private static final String TALK_TO_ME_DRIVING = "com.motorola.hanashi.talktome.driving";
    private static final String TALK_TO_ME_HOME = "com.motorola.hanashi.talktome.home";
    private static final String RESUME_MUSIC = "com.motorola.assist.actions.resumemusic.driving";

    // The user takes the microphone back in the app's settings; driving then launches talk-to-me.
    @Test
    public void launchWithoutPermissionsTurnsOffBothTalkToMeActions() {
        AppHost.install();
        User.optIn();
        EngineRun.enable(TALK_TO_ME_DRIVING);
        // The music action gives driving an action that outlasts talk-to-me being turned off.
        EngineRun.enable(RESUME_MUSIC);
        EngineRun.enable(TALK_TO_ME_HOME);
        // Denied after the actions are on, so the permission is lost while they are enabled.
        User.deny(Manifest.permission.RECORD_AUDIO);

        AppHost.contextState(ContextEngineProvider.PUBLISHER_DRIVE, null, "InVehicle");
        assertEquals(1, AppHost.broadcasts("android.intent.action.DISABLE_TTM_MODES").size());
        assertEquals(1, actionStatus(TALK_TO_ME_DRIVING));
        assertEquals(1, actionStatus(TALK_TO_ME_HOME));
        assertEquals(1, modeStatus("home"));
        assertEquals("driving keeps its music action", 5, modeStatus("driving"));
        assertEquals(5, actionStatus(RESUME_MUSIC));
        // assertNotEquals accepts either the default or the disabled state for the receiver.
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                AppHost.componentState(IncomingSmsReceiver.class));
    }
}
