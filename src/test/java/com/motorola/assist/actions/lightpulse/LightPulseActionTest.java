package com.motorola.assist.actions.lightpulse;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.motorola.assist.actions.ActionRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: the notification light does not pulse during sleep. */
@RunWith(RobolectricTestRunner.class)
public class LightPulseActionTest {
    private static final String PULSE = "notification_light_pulse";

    // J26: with the action ticked, the sleep hours turn the light pulse off, and their end turns
    // it back on.
    @Test
    public void sleepTurnsTheLightPulseOffUntilItEnds() throws Exception {
        ActionRun.startOptedIn();
        Settings.System.putInt(ActionRun.app().getContentResolver(), PULSE, 1);
        ActionRun.enable("com.motorola.assist.actions.lightpulse.sleep");

        ActionRun.sleepHours(-60, 60);
        assertEquals(5, ActionRun.modeStatus("sleep"));
        assertEquals(0, Settings.System.getInt(ActionRun.app().getContentResolver(), PULSE));
        ActionRun.sleepHours(60, 120);
        assertEquals(2, ActionRun.modeStatus("sleep"));
        assertEquals(1, Settings.System.getInt(ActionRun.app().getContentResolver(), PULSE));
    }
}
