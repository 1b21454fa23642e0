/*
 * Checks that the sleep mode starts and ends at the sleep hours on its check alarm, with the clock
 * pinned through EngineRun.clockAt. The tests change the hours as the sleep card does, move the
 * clock to each boundary and fire the check. After each step they read the status, the token and
 * the next alarm time. The default hours are 23:00 to 06:00, as the assert messages state, and
 * today builds the expected local times.
 */
package com.motorola.assist.engine.mode.activity.sleep;

import static com.motorola.assist.AppHost.alarm;
import static com.motorola.assist.engine.EngineRun.actionStatus;
import static com.motorola.assist.engine.EngineRun.clockAt;
import static com.motorola.assist.engine.EngineRun.modeStatus;
import static com.motorola.assist.engine.EngineRun.modeToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.engine.mode.activity.sleep.SleepContextEventUtils.TimeFrame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The sleep hours start and end the sleep mode on alarms. */
@RunWith(RobolectricTestRunner.class)
public class SleepModeTest {
    private static final String RINGER_SLEEP = "com.motorola.assist.actions.ringer.sleep";
    private static final String CHECK = "com.motorola.assist.intent.action.SLEEP_TIME_SCHEDULED_CHECK";

    /**
     * Undoes the clock pinned by clockAt after each test.
     */
    @After
    public void restoreClock() {
        EngineRun.restoreClock();
    }

    @Test
    public void theSleepHoursStartAndEndSleepOnAlarms() {
        clockAt(12, 0);
        AppHost.install();
        User.optIn();
        EngineRun.enable(RINGER_SLEEP);
        assertEquals("noon is outside 23:00-06:00", 2, modeStatus(SleepMode.KEY));

        // The user sets the hours on the sleep card.
        setTime(13, 0, TimeFrame.START);
        setTime(15, 0, TimeFrame.END);
        // With hours of 13:00 to 15:00 and the clock at noon, the next check is today at 13:00.
        assertEquals(today(13, 0, 0), alarm(CHECK).triggerAtTime);

        clockAt(13, 0);
        AppHost.fireAlarm(CHECK);
        assertEquals(5, modeStatus(SleepMode.KEY));
        // The token is sleep_ followed by the window's start in milliseconds, here today at 13:00.
        assertEquals("sleep_" + today(13, 0, 0), modeToken(SleepMode.KEY));
        assertEquals(5, actionStatus(RINGER_SLEEP));
        assertEquals(today(15, 0, 0), alarm(CHECK).triggerAtTime);

        clockAt(15, 0);
        AppHost.fireAlarm(CHECK);
        assertEquals(2, modeStatus(SleepMode.KEY));
        assertEquals(2, actionStatus(RINGER_SLEEP));
        // At 15:00 the window ends, so the next check is tomorrow's start: today(13, 0, 1).
        assertEquals(today(13, 0, 1), alarm(CHECK).triggerAtTime);
    }

    @Test
    public void aNightWindowCountsFromTheEveningBeforeAndOneUnderAMinuteNeverStarts() {
        clockAt(1, 0);
        AppHost.install();
        User.optIn();
        EngineRun.enable(RINGER_SLEEP);
        assertEquals("01:00 is inside 23:00-06:00", 5, modeStatus(SleepMode.KEY));
        // At 01:00 the window began at 23:00 the evening before, hence today(23, 0, -1); its end
        // check falls at 06:00 today.
        assertEquals("sleep_" + today(23, 0, -1), modeToken(SleepMode.KEY));
        assertEquals(today(6, 0, 0), alarm(CHECK).triggerAtTime);

        // An end of 23:00 equals the 23:00 start, a window under a minute: the mode drops to 2 and
        // no check alarm remains.
        setTime(23, 0, TimeFrame.END);
        assertEquals(2, modeStatus(SleepMode.KEY));
        assertNull(alarm(CHECK));
    }

    /** What the sleep card's time picker does. */
    private static void setTime(int hour, int minute, TimeFrame frame) {
        SleepContextEventUtils.setTime(AppHost.app(), hour, minute, frame);
        // settle lets the change reach the mode before the test reads it.
        AppHost.settle();
    }

    /** The local time of day on today's date, moved by some days. */
    private static long today(int hour, int minute, int days) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Adding to DAY_OF_YEAR rolls over month and year ends; -1 gives yesterday, 1 tomorrow, at
        // the same time of day.
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.getTimeInMillis();
    }
}
