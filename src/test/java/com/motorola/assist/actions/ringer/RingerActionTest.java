package com.motorola.assist.actions.ringer;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.provider.CallLog;
import android.provider.Settings;

import com.motorola.assist.AppHost;
import com.motorola.assist.CalendarContent;
import com.motorola.assist.PhoneContent;
import com.motorola.assist.User;
import com.motorola.assist.actions.ActionRun;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.assist.ui.screens.ZenModeConflictSettings;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ringer action silences the phone while meeting, sleep or work mode is active. */
@RunWith(RobolectricTestRunner.class)
public class RingerActionTest {
    private static final String MEETING_RINGER = "com.motorola.assist.actions.ringer.meeting";
    private static final String STARRED = "+1 650 555 0101";
    private static final String OTHER = "+1 650 555 0199";

    private Context app;
    private CalendarContent calendar;

    @Before
    public void setUp() {
        AppHost.install();
        User.optIn();
        app = AppHost.app();
        calendar = CalendarContent.register();
        assertEquals(RINGER_MODE_NORMAL, ActionRun.audio().getRingerMode());
    }

    // A meeting now silences the ringer; the audio service's report of that change does not
    // cancel it; the meeting's end brings the ringer back.
    @Test
    public void meetingSilencesTheRingerUntilItEnds() {
        EngineRun.enable(MEETING_RINGER);
        long meeting = calendar.meetingNow();
        assertEquals(5, EngineRun.modeStatus("meeting"));
        assertEquals(RINGER_MODE_SILENT, ActionRun.audio().getRingerMode());

        ActionRun.ringerChanged();
        calendar.endMeeting(meeting);
        assertEquals(2, EngineRun.modeStatus("meeting"));
        assertEquals(RINGER_MODE_NORMAL, ActionRun.audio().getRingerMode());
    }

    // With vibrate and "ring for favourites" set, a starred caller rings through and the phone
    // vibrates again when the call ends; another caller does not ring.
    @Test
    public void starredCallerRingsThroughAVibratingMeeting() {
        PhoneContent phone = PhoneContent.install();
        phone.addContact("Ann", "Ann", STARRED, true);
        phone.addContact("Bob", "Bob", OTHER, false);
        RingerActionPrefs.setVibrateOption(app, "meeting", true);
        RingerActionPrefs.setRingForFavoritesOption(app, "meeting", true);
        EngineRun.enable(MEETING_RINGER);
        calendar.meetingNow();
        assertEquals(RINGER_MODE_VIBRATE, ActionRun.audio().getRingerMode());

        AppHost.callState(CALL_STATE_RINGING, OTHER);
        assertEquals(RINGER_MODE_VIBRATE, ActionRun.audio().getRingerMode());
        AppHost.callState(CALL_STATE_IDLE, null);
        AppHost.callState(CALL_STATE_RINGING, STARRED);
        assertEquals(RINGER_MODE_NORMAL, ActionRun.audio().getRingerMode());
        AppHost.callState(CALL_STATE_IDLE, null);
        assertEquals(RINGER_MODE_VIBRATE, ActionRun.audio().getRingerMode());
    }

    // With "ring for repeat calls" set, a caller who already missed a call since the meeting began
    // rings through; a missed call from before the meeting does not count.
    @Test
    public void repeatCallerRingsThrough() {
        PhoneContent phone = PhoneContent.install();
        phone.addCall(STARRED, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 3600000L);
        RingerActionPrefs.setRingForMultipleCallsOption(app, "meeting", true);
        EngineRun.enable(MEETING_RINGER);
        calendar.meetingNow();

        AppHost.callState(CALL_STATE_RINGING, STARRED);
        assertEquals(RINGER_MODE_SILENT, ActionRun.audio().getRingerMode());
        AppHost.callState(CALL_STATE_IDLE, null);
        phone.addCall(OTHER, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis());
        AppHost.callState(CALL_STATE_RINGING, OTHER);
        assertEquals(RINGER_MODE_NORMAL, ActionRun.audio().getRingerMode());
    }

    // The user changing the ringer during the meeting cancels the action: the meeting's end leaves
    // the user's choice.
    @Test
    public void outsideRingerChangeCancelsTheAction() {
        EngineRun.enable(MEETING_RINGER);
        long meeting = calendar.meetingNow();
        assertEquals(RINGER_MODE_SILENT, ActionRun.audio().getRingerMode());

        ActionRun.audio().setRingerMode(RINGER_MODE_VIBRATE);
        ActionRun.ringerChanged();
        calendar.endMeeting(meeting);
        assertEquals(RINGER_MODE_VIBRATE, ActionRun.audio().getRingerMode());
    }

    // Sleep (its hours) and work (the work geofence) silence the ringer too, until they end.
    @Test
    public void sleepAndWorkSilenceTheRinger() {
        EngineRun.enable("com.motorola.assist.actions.ringer.sleep");
        ActionRun.sleepHours(-60, 60);
        assertEquals(5, EngineRun.modeStatus("sleep"));
        assertEquals(RINGER_MODE_SILENT, ActionRun.audio().getRingerMode());
        ActionRun.sleepHours(60, 120);
        assertEquals(RINGER_MODE_NORMAL, ActionRun.audio().getRingerMode());

        EngineRun.enable("com.motorola.assist.actions.ringer.work");
        AppHost.contextState(ContextEngineProvider.PUBLISHER_LOCATION, ActionRun.CONFIG_WORK, "DWELL");
        assertEquals(5, EngineRun.modeStatus("work"));
        assertEquals(RINGER_MODE_SILENT, ActionRun.audio().getRingerMode());
        AppHost.contextState(ContextEngineProvider.PUBLISHER_LOCATION, ActionRun.CONFIG_WORK, "EXIT");
        assertEquals(RINGER_MODE_NORMAL, ActionRun.audio().getRingerMode());
    }

    // With do-not-disturb on, the start posts the conflict notification; its screen's "don't show
    // again" stops it for the next meeting.
    @Test
    public void zenModeConflictNotificationAndItsDialog() {
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 1);
        EngineRun.enable(MEETING_RINGER);
        long meeting = calendar.meetingNow();
        Notification conflict = AppHost.notification(RingerNotificationUtil.CONFLICT_NOTIFICATION_ID);
        assertNotNull(conflict);

        Activity dialog = Robolectric.buildActivity(ZenModeConflictSettings.class,
                shadowOf(conflict.contentIntent).getSavedIntent()).setup().get();
        dialog.findViewById(R.id.checkBox_conflict_notification).performClick();
        dialog.findViewById(R.id.okayButton).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());

        calendar.endMeeting(meeting);
        assertNull(AppHost.notification(RingerNotificationUtil.CONFLICT_NOTIFICATION_ID));
        calendar.meetingNow();
        assertEquals(RINGER_MODE_SILENT, ActionRun.audio().getRingerMode());
        assertNull(AppHost.notification(RingerNotificationUtil.CONFLICT_NOTIFICATION_ID));
    }
}
