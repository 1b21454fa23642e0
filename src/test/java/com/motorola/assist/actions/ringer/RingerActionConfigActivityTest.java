/*
 * Drives the per-mode ringer settings screen, opened from the config button on that mode's card.
 * Tests click its compound buttons by id, then check the choices stored in RingerActionPrefs under
 * the mode's name and the action status held by the engine. AppHost.settle runs the follow-up work
 * before each check. Meeting and sleep settings are kept apart, and the sleep screen hides the
 * silent/vibrate group. Choices made while a meeting is on change the live ringer mode or when
 * repeat calls start to count.
 */
package com.motorola.assist.actions.ringer;

import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.motorola.assist.AppHost;
import com.motorola.assist.CalendarContent;
import com.motorola.assist.PhoneContent;
import com.motorola.assist.User;
import com.motorola.assist.actions.ActionRun;
import com.motorola.assist.engine.EngineRun;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The ringer settings screen of each mode, opened from the mode's card. */
@RunWith(RobolectricTestRunner.class)
public class RingerActionConfigActivityTest {
    private static final String MEETING_RINGER = "com.motorola.assist.actions.ringer.meeting";
    private static final String SLEEP_RINGER = "com.motorola.assist.actions.ringer.sleep";
    /**
     * A caller given a missed call before the repeat-calls choice, so the later ringing call from
     * the same number would be a repeat if older calls counted.
     */
    private static final String OTHER = "+1 650 555 0199";

    @Before
    public void setUp() {
        AppHost.install();
        User.optIn();
    }

    // The meeting settings show the stored choices and save the user's; leaving the screen
    // ticks the action. The sleep settings keep their own choices and offer no silent or vibrate.
    @Test
    public void eachModeSettingsSaveTheirOwnChoices() {
        ActivityController<RingerActionConfigActivity> meeting = open(R.string.title_meeting, MEETING_RINGER);
        // Defaults on a fresh install: favourites unticked and silence selected.
        assertFalse(button(meeting, R.id.checkBox_favorite).isChecked());
        assertTrue(button(meeting, R.id.radioButton_silence).isChecked());
        button(meeting, R.id.checkBox_favorite).performClick();
        button(meeting, R.id.radioButton_vibrate).performClick();
        meeting.pause().stop();
        AppHost.settle();
        // Changing choices and leaving the screen moves the meeting action to status 2. The
        // unchanged sleep screen below leaves its action at 1.
        assertEquals(2, EngineRun.actionStatus(MEETING_RINGER));
        assertTrue(RingerActionPrefs.getRingForFavoritesOption(AppHost.app(), "meeting"));
        assertTrue(RingerActionPrefs.getVibrateOption(AppHost.app(), "meeting"));

        ActivityController<RingerActionConfigActivity> sleep = open(R.string.title_sleeping, SLEEP_RINGER);
        assertFalse(button(sleep, R.id.checkBox_favorite).isChecked());
        // The sleep screen keeps its own favourites choice (still unticked after the meeting one
        // was ticked) and hides the whole radio group.
        assertEquals(View.GONE, sleep.get().findViewById(R.id.radioGroup_options).getVisibility());
        sleep.pause().stop();
        AppHost.settle();
        assertEquals("nothing changed, nothing ticked", 1, EngineRun.actionStatus(SLEEP_RINGER));

        // A second screen instance shows the saved choices, so they come from storage rather than
        // the first activity's views.
        meeting = open(R.string.title_meeting, MEETING_RINGER);
        assertTrue(button(meeting, R.id.checkBox_favorite).isChecked());
        assertTrue(button(meeting, R.id.radioButton_vibrate).isChecked());
    }

    // A choice made while the meeting is on applies at once.
    @Test
    public void vibrateChosenDuringAMeetingAppliesAtOnce() {
        EngineRun.enable(MEETING_RINGER);
        CalendarContent.register().meetingNow();
        // Baseline: with silence as the default, the running meeting has already silenced the
        // ringer before the screen is opened.
        assertEquals(RINGER_MODE_SILENT, ActionRun.audio().getRingerMode());

        ActivityController<RingerActionConfigActivity> meeting = open(R.string.title_meeting, MEETING_RINGER);
        button(meeting, R.id.radioButton_vibrate).performClick();
        // The screen is neither paused nor stopped here; settling alone is enough for the vibrate
        // choice to reach the live ringer.
        AppHost.settle();
        assertEquals(RINGER_MODE_VIBRATE, ActionRun.audio().getRingerMode());
    }

    // "Ring for repeat calls" chosen while the meeting is on counts only the calls missed after
    // the choice.
    @Test
    public void repeatCallsChosenDuringAMeetingCountFromTheChoice() {
        PhoneContent phone = PhoneContent.install();
        EngineRun.enable(MEETING_RINGER);
        CalendarContent.register().meetingNow();
        // This missed call is one minute old and falls after the meeting began but before the
        // choice is made.
        phone.addCall(OTHER, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 60000L);

        ActivityController<RingerActionConfigActivity> meeting = open(R.string.title_meeting, MEETING_RINGER);
        button(meeting, R.id.checkBox_multiple).performClick();
        AppHost.settle();
        AppHost.callState(TelephonyManager.CALL_STATE_RINGING, OTHER);
        // The ringer stays silent: the only earlier missed call from this number predates the
        // repeat-calls choice.
        assertEquals(RINGER_MODE_SILENT, ActionRun.audio().getRingerMode());
    }

    /** The settings of the mode's ringer action, from the config button on the mode's card. */
    private static ActivityController<RingerActionConfigActivity> open(int cardTitle, String actionKey) {
        // Starts the app, opens the mode's card by its title string, taps the action's
        // ImageButton, and returns the controller of the config screen started from the cards.
        Activity cards = User.openCard(User.start(), cardTitle);
        ActionRun.tapAction(cards, ImageButton.class, actionKey);
        return AppHost.opened(cards, RingerActionConfigActivity.class);
    }

    private static CompoundButton button(ActivityController<RingerActionConfigActivity> screen, int id) {
        // Each id used here is a checkbox or radio button, both CompoundButtons.
        return (CompoundButton) screen.get().findViewById(id);
    }
}
