/*
 * Drives the app under Robolectric to check how the modes react to a mode notification's stop
 * action, a boot, an opt-in change and a context engine restart. Each test installs the app
 * through AppHost, opts the user in and enables one action to bring its mode up. It then feeds one
 * event and reads the mode and action statuses back through EngineRun. AppHost.settle runs the
 * queued work after each event, and the clock pinned by EngineRun.clockAt is restored after every
 * test.
 */
package com.motorola.assist.engine;

import static com.motorola.assist.AppHost.alarm;
import static com.motorola.assist.engine.EngineRun.actionStatus;
import static com.motorola.assist.engine.EngineRun.modeStatus;
import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.context.ContextEngineProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * "not now" (DEACTIVATE_MODE) deactivates the active mode until it ends. Boot, the
 * opt-in change and the context engine's restart reset or re-install the modes.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeUpdateReceiverTest {
    /**
     * The location publisher's config for home; report sends it with DWELL or EXIT.
     */
    private static final String HOME = "Geofence=Home;Version=1.0";
    private static final String TALK_TO_ME_HOME = "com.motorola.hanashi.talktome.home";
    private static final String RINGER_SLEEP = "com.motorola.assist.actions.ringer.sleep";
    private static final String RINGER_MEETING = "com.motorola.assist.actions.ringer.meeting";
    /**
     * The alarm action the sleep check is scheduled under; the boot test finds that alarm by this
     * action, cancels it and reads it again.
     */
    private static final String SLEEP_CHECK = "com.motorola.assist.intent.action.SLEEP_TIME_SCHEDULED_CHECK";
    /**
     * Ids that stop looks notifications up by: the home test uses the location one, the sleep test
     * the activity one.
     */
    private static final int LOCATION_MODE_NOTIFICATION = 101;
    private static final int ACTIVITY_MODE_NOTIFICATION = 100;

    /**
     * Undoes the clock pinned by clockAt in the boot test, so later tests start from the real
     * clock.
     */
    @After
    public void restoreClock() {
        EngineRun.restoreClock();
    }

    @Test
    public void notNowDeactivatesTheActiveModeUntilItEnds() throws PendingIntent.CanceledException {
        AppHost.install();
        User.optIn();
        // Enabling the home talk-to-me action brings the home mode up before any geofence report
        // arrives.
        EngineRun.enable(TALK_TO_ME_HOME);
        report(HOME, "DWELL");
        assertEquals(5, modeStatus("home"));

        // Trace: DWELL moved home to 5; stop moves it to 4 and its action to 2; a second DWELL
        // keeps 4; EXIT ends the mode at 2.
        stop(LOCATION_MODE_NOTIFICATION);
        assertEquals(4, modeStatus("home"));
        assertEquals(2, actionStatus(TALK_TO_ME_HOME));

        // While deactivated, a repeated DWELL must not restart the mode; only the EXIT ends the
        // deactivation.
        report(HOME, "DWELL");
        assertEquals("still deactivated", 4, modeStatus("home"));
        report(HOME, "EXIT");
        assertEquals(2, modeStatus("home"));
    }

    @Test
    public void bootRestartsTheModesAndTheirAlarms() throws PendingIntent.CanceledException {
        // Pins the clock at 01:00 before install, so the sleep mode starts at once under the
        // default hours.
        EngineRun.clockAt(1, 0);
        AppHost.install();
        User.optIn();
        EngineRun.enable(RINGER_SLEEP);
        assertEquals("01:00 is in the sleep hours", 5, modeStatus("sleep"));
        stop(ACTIVITY_MODE_NOTIFICATION);
        assertEquals(4, modeStatus("sleep"));

        // The device restarts: its pending alarms are gone.
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        // Cancelling the scheduled check stands for the reboot losing alarms, so the boot
        // broadcast has to schedule it anew for the last assert to find it.
        alarms.cancel(alarm(SLEEP_CHECK).operation);
        AppHost.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After boot the stopped sleep mode is at 5 again with its ringer action, so boot clears
        // the earlier deactivation.
        assertEquals(5, modeStatus("sleep"));
        assertEquals(5, actionStatus(RINGER_SLEEP));
        // hourOf reads the trigger in local time; with the clock at 01:00, the next check falls at
        // 06:00.
        assertEquals("the end of the sleep hours", 6, hourOf(alarm(SLEEP_CHECK).triggerAtTime));
    }

    @Test
    public void optingOutRemovesEveryModeAndOptingInInstallsThemAgain() {
        AppHost.install();
        User.optIn();
        // With no calendar event the meeting mode comes up only as far as 2.
        EngineRun.enable(RINGER_MEETING);
        assertEquals(2, modeStatus("meeting"));

        // What the privacy screen sends when the user opts out, then in again.
        ModeHelper.sendOptInChangedIntent(AppHost.app(), false);
        // settle lets the broadcast sent by sendOptInChangedIntent reach its receiver before the
        // statuses are read.
        AppHost.settle();
        // Opting out resets all five modes to 0, while the ringer action drops only to 1.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), modeStatuses());
        assertEquals(1, actionStatus(RINGER_MEETING));

        ModeHelper.sendOptInChangedIntent(AppHost.app(), true);
        AppHost.settle();
        // Opting in again puts every mode at 1, not at the 2 meeting had before.
        assertEquals(Arrays.asList(1, 1, 1, 1, 1), modeStatuses());
    }

    @Test
    public void aContextEngineRestartRenewsTheSubscriptionsOfItsModes() {
        AppHost.install();
        User.optIn();
        EngineRun.enable(TALK_TO_ME_HOME);
        ContextEngineProvider engine = ContextEngineProvider.get(AppHost.app());

        // After the restart the engine must again list exactly the home config for the location
        // publisher, with home and its action still at 2.
        engine.restart();
        AppHost.settle();
        assertEquals(Arrays.asList(HOME), engine.getSubscribedConfigs(ContextEngineProvider.PUBLISHER_LOCATION));
        assertEquals(2, modeStatus("home"));
        assertEquals(2, actionStatus(TALK_TO_ME_HOME));
    }

    /** The user taps the stop action of the ongoing mode notification. */
    private static void stop(int notificationId) throws PendingIntent.CanceledException {
        // The first action of the posted notification is the stop action; sending its
        // PendingIntent stands for the tap, and settle runs the work it triggers.
        Notification shown = AppHost.notification(notificationId);
        shown.actions[0].actionIntent.send();
        AppHost.settle();
    }

    private static void report(String config, String state) {
        // Reports one config's state from the location publisher, as the context engine would.
        AppHost.contextState(ContextEngineProvider.PUBLISHER_LOCATION, config, state);
    }

    private static List<Integer> modeStatuses() {
        List<Integer> statuses = new ArrayList<>();
        // A fixed order, so the lists in the asserts compare mode by mode.
        for (String key : new String[] { "driving", "meeting", "sleep", "home", "work" }) {
            statuses.add(modeStatus(key));
        }
        return statuses;
    }

    private static int hourOf(long millis) {
        // Calendar.getInstance uses the default time zone, so the hour matches the local time the
        // clock was pinned at.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.HOUR_OF_DAY);
    }
}
