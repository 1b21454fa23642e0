package com.motorola.assist.actions.lightpulse;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.actions.ActionRun;
import com.motorola.assist.engine.EngineRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notification light does not pulse during sleep. */
@RunWith(RobolectricTestRunner.class)
public class LightPulseActionTest {
    private static final String PULSE = "notification_light_pulse";

    // With the action ticked, the sleep hours turn the light pulse off, and their end turns
    // it back on.
    @Test
    public void sleepTurnsTheLightPulseOffUntilItEnds() throws Exception {
        AppHost.install();
        User.optIn();
        Settings.System.putInt(AppHost.app().getContentResolver(), PULSE, 1);
        EngineRun.enable("com.motorola.assist.actions.lightpulse.sleep");

        ActionRun.sleepHours(-60, 60);
        assertEquals(5, EngineRun.modeStatus("sleep"));
        assertEquals(0, Settings.System.getInt(AppHost.app().getContentResolver(), PULSE));
        ActionRun.sleepHours(60, 120);
        assertEquals(2, EngineRun.modeStatus("sleep"));
        assertEquals(1, Settings.System.getInt(AppHost.app().getContentResolver(), PULSE));
    }
}
