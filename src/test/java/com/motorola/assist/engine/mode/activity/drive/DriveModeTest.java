/*
 * Walks the driving mode through the drive publisher's states and the stop action, checking the
 * mode and talk-to-me statuses and the launch broadcasts talk-to-me receives. After install and
 * opt-in the mode is at 1. Enabling the driving talk-to-me action raises it to 2 and makes one
 * drive subscription. InVehicle then takes it to 5 and None back to 2; after a stop, a new
 * InVehicle is held back unless its source is a dock.
 */
package com.motorola.assist.engine.mode.activity.drive;

import static com.motorola.assist.engine.EngineRun.actionStatus;
import static com.motorola.assist.engine.EngineRun.modeStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.context.ContextEngineProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Driving goes active from the context engine's InVehicle and ends on None. */
@RunWith(RobolectricTestRunner.class)
public class DriveModeTest {
    private static final String TALK_TO_ME = "com.motorola.hanashi.talktome.driving";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void inVehicleStartsDrivingAndNoneEndsIt() {
        AppHost.install();
        User.optIn();
        assertEquals("installed from the engine's context_list", 1, modeStatus(DriveMode.KEY));

        EngineRun.enable(TALK_TO_ME);
        ContextEngineProvider engine = ContextEngineProvider.get(app);
        assertEquals(2, modeStatus(DriveMode.KEY));
        // Exactly one drive config is subscribed once the action is on.
        assertEquals(1, engine.getSubscribedConfigs(ContextEngineProvider.PUBLISHER_DRIVE).size());

        report("InVehicle");
        assertEquals(5, modeStatus(DriveMode.KEY));
        assertEquals(5, actionStatus(TALK_TO_ME));
        // lastTalkToMeStart reads the start extra of the newest LAUNCH broadcast: true after the
        // mode starts, false after it ends.
        assertTrue(lastTalkToMeStart());

        report("None");
        assertEquals(2, modeStatus(DriveMode.KEY));
        assertEquals(2, actionStatus(TALK_TO_ME));
        assertFalse(lastTalkToMeStart());

        // The user stops the drive ("not now"); when it ends, a new one is held back 5 minutes.
        report("InVehicle");
        // Sends the deactivate-mode intent ModeHelper builds for driving while the drive is
        // active, which moves the mode to 4.
        app.sendBroadcast(ModeHelper.getDeactivateModeIntent(app, DriveMode.KEY));
        AppHost.settle();
        assertEquals(4, modeStatus(DriveMode.KEY));
        report("None");
        assertEquals(2, modeStatus(DriveMode.KEY));
        // Right after the stopped drive ends, InVehicle leaves the mode at 2; the test never
        // advances time, so it stays inside the hold.
        report("InVehicle");
        assertEquals("held back", 2, modeStatus(DriveMode.KEY));
        // A car dock as the source skips the hold.
        engine.reportState(ContextEngineProvider.PUBLISHER_DRIVE, null, "InVehicle", "docked");
        AppHost.settle();
        assertEquals(5, modeStatus(DriveMode.KEY));
    }

    private static void report(String state) {
        AppHost.contextState(ContextEngineProvider.PUBLISHER_DRIVE, null, state);
    }

    private static boolean lastTalkToMeStart() {
        List<Intent> sent = AppHost.broadcasts("com.motorola.hanashi.LAUNCH");
        if (sent.isEmpty()) {
            // Fails with a clear message instead of an index error when no launch was sent.
            throw new AssertionError("talk-to-me never launched");
        }
        return sent.get(sent.size() - 1).getBooleanExtra("start", false);
    }
}
