/*
 * Enables and disables ringer and auto-SMS actions through EngineRun, then checks the action and
 * mode statuses the engine stores. The work geofence goes in through AppHost.contextState.
 * EngineRun.clockAt fixes the local time so that sleep hours apply. It replaces the JVM's default
 * time zone, so restoreClock runs after every test.
 */
package com.motorola.assist.engine;

import static com.motorola.assist.engine.EngineRun.actionStatus;
import static com.motorola.assist.engine.EngineRun.modeStatus;
import static org.junit.Assert.assertEquals;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.context.ContextEngineProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ENABLE_ACTION and DISABLE_ACTION move the action and its mode; the conflict policy pauses
 * the action of the lower category that shares a resource.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionUpdateReceiverTest {
    private static final String RINGER_WORK = "com.motorola.assist.actions.ringer.work";
    private static final String RINGER_SLEEP = "com.motorola.assist.actions.ringer.sleep";
    private static final String RINGER_MEETING = "com.motorola.assist.actions.ringer.meeting";
    private static final String AUTOSMS_MEETING = "com.motorola.assist.actions.autosms.meeting";

    @After
    public void restoreClock() {
        // Puts back the zone clockAt replaced, since the default TimeZone is shared by every later
        // test in the JVM.
        EngineRun.restoreClock();
    }

    @Test
    public void enablingAndDisablingMoveTheActionAndItsModeAndAClashIsPaused() {
        // Local time is set to 01:00 before anything runs, so the sleep ringer enabled later finds
        // itself inside the sleep hours.
        EngineRun.clockAt(1, 0);
        AppHost.install();
        User.optIn();
        EngineRun.enable(RINGER_WORK);
        assertEquals(2, actionStatus(RINGER_WORK));
        assertEquals(2, modeStatus("work"));

        // A DWELL on the work geofence starts work: mode and action both move from 2 to 5.
        AppHost.contextState(ContextEngineProvider.PUBLISHER_LOCATION, "Geofence=Work;Version=1.0", "DWELL");
        assertEquals(5, modeStatus("work"));
        assertEquals(5, actionStatus(RINGER_WORK));

        // 01:00 is in the sleep hours: sleep starts at once, and its ringer outranks work's.
        EngineRun.enable(RINGER_SLEEP);
        assertEquals(5, modeStatus("sleep"));
        assertEquals(5, actionStatus(RINGER_SLEEP));
        // While sleep's ringer is at 5, work's ringer drops to 3 rather than being disabled.
        assertEquals(3, actionStatus(RINGER_WORK));

        EngineRun.disable(RINGER_SLEEP);
        assertEquals(1, actionStatus(RINGER_SLEEP));
        assertEquals(1, modeStatus("sleep"));
        // Disabling sleep returns both of its statuses to 1, and work's ringer goes back to 5.
        assertEquals(5, actionStatus(RINGER_WORK));
    }

    @Test
    public void aModeStaysEnabledWhileOneOfItsActionsIsOn() {
        AppHost.install();
        EngineRun.enable(RINGER_MEETING);
        // Before the opt-in, enabling has no effect: the mode and action both stay at 0.
        assertEquals("before the opt-in", 0, modeStatus("meeting"));
        assertEquals(0, actionStatus(RINGER_MEETING));

        User.optIn();
        EngineRun.enable(RINGER_MEETING);
        EngineRun.enable(AUTOSMS_MEETING);
        EngineRun.disable(RINGER_MEETING);
        // The meeting mode stays at 2 while its auto-SMS action is still on; only disabling that
        // last action moves the mode to 1.
        assertEquals(2, modeStatus("meeting"));
        EngineRun.disable(AUTOSMS_MEETING);
        assertEquals(1, modeStatus("meeting"));
        assertEquals(1, actionStatus(AUTOSMS_MEETING));
    }
}
