/*
 * Each test starts from a freshly opted-in cards screen and drives a mode card as a user would,
 * through UiHost helpers that find a card by its fragment tag and an action box by its displayed
 * name. Results are checked in three places: the engine's action and mode status, broadcasts
 * recorded by AppHost, and the Activity that User.click returns for the screen a click opened. The
 * private helpers reach views UiHost does not expose: the config button beside an action, and the
 * editable fields of the time picker dialog.
 */
package com.motorola.assist.ui.fragments;

import static com.motorola.assist.engine.EngineRun.actionStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.actions.ringer.RingerActionConfigActivity;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.engine.mode.activity.sleep.SleepContextEventUtils.TimeFrame;
import com.motorola.assist.engine.mode.activity.sleep.SleepContextEventUtils;
import com.motorola.assist.location.LocationClientProxy;
import com.motorola.assist.location.LocationObjects.LocationConfig;
import com.motorola.assist.location.LocationObjects.LocationData;
import com.motorola.assist.location.LocationObjects.LocationState;
import com.motorola.assist.ui.UiHost;
import com.motorola.assist.ui.screens.GpsOffActivity;
import com.motorola.assist.ui.screens.LocationPickerActivity;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A mode card on the cards screen, after opting in. */
@RunWith(RobolectricTestRunner.class)
public class CardFragmentTest {
    /**
     * Action keys passed to EngineRun.actionStatus; each names one action of one mode, so every
     * status check is tied to a single card.
     */
    private static final String RINGER_MEETING = "com.motorola.assist.actions.ringer.meeting";
    private static final String AUTOSMS_MEETING = "com.motorola.assist.actions.autosms.meeting";
    private static final String TALK_TO_ME_DRIVING = "com.motorola.hanashi.talktome.driving";
    private static final String TALK_TO_ME_HOME = "com.motorola.hanashi.talktome.home";
    /**
     * Broadcast action counted through AppHost.broadcasts to show that tapping a description sends
     * exactly one enable.
     */
    private static final String ENABLE_ACTION = "com.motorola.assist.intent.action.ENABLE_ACTION";

    /**
     * Set in setUp before each test; sleepHourPickersChangeTheWindow replaces it after restarting
     * the screen, because the restart yields a new Activity.
     */
    private Activity cards;

    @Before
    public void setUp() {
        cards = UiHost.optInAndStart();
    }

    // The header opens and closes the card; ticking an action, or tapping its description,
    // enables it through the engine once, and the card shows it; unticking disables it.
    @Test
    public void actionsEnableAndDisableThroughTheEngine() {
        // Cards start closed, so the meeting card is opened before any of its actions is clicked.
        assertFalse(UiHost.isOpen(cards, "meeting"));
        UiHost.tapHeader(cards, "meeting");
        assertTrue(UiHost.isOpen(cards, "meeting"));

        // Ticking the ringer box is expected to put both the action and the meeting mode at status
        // 2, with the box left ticked.
        User.click(cards, UiHost.actionBox(cards, "meeting", R.string.action_name_ringer_meeting));
        assertEquals(2, actionStatus(RINGER_MEETING));
        assertEquals(2, EngineRun.modeStatus("meeting"));
        assertTrue(UiHost.actionBox(cards, "meeting", R.string.action_name_ringer_meeting).isChecked());

        // The count is taken first because earlier steps may already have sent enable broadcasts;
        // only the difference of one is checked.
        int enables = AppHost.broadcasts(ENABLE_ACTION).size();
        // The autosms action is enabled by tapping its description text, not its box, and the box
        // must still end up ticked.
        User.click(cards, User.find(UiHost.card(cards, "meeting"), cards.getString(R.string.action_desc_autosms_meeting)));
        assertEquals(enables + 1, AppHost.broadcasts(ENABLE_ACTION).size());
        assertEquals(2, actionStatus(AUTOSMS_MEETING));
        assertTrue(UiHost.actionBox(cards, "meeting", R.string.action_name_autosms_meeting).isChecked());

        // A second click on the same box unticks it; the action's status is expected to drop to 1.
        User.click(cards, UiHost.actionBox(cards, "meeting", R.string.action_name_ringer_meeting));
        assertEquals(1, actionStatus(RINGER_MEETING));
        assertFalse(UiHost.actionBox(cards, "meeting", R.string.action_name_ringer_meeting).isChecked());

        UiHost.tapHeader(cards, "meeting");
        assertFalse(UiHost.isOpen(cards, "meeting"));
    }

    // The config button opens the action's settings screen; an action without one has none.
    @Test
    public void configButtonOpensTheActionsSettings() {
        // The sleep card is opened only to check that the light-pulse action has no shown config
        // button; isShown is false if the button or any ancestor is not visible.
        UiHost.tapHeader(cards, "sleep");
        assertFalse(configButton(R.string.action_name_lightpulse_sleep, "sleep").isShown());
        // Opening meeting makes the ringer row's config button clickable, and the click returns
        // the settings screen it started.
        UiHost.tapHeader(cards, "meeting");

        Activity shown = User.click(cards, configButton(R.string.action_name_ringer_meeting, "meeting"));

        assertTrue(shown instanceof RingerActionConfigActivity);
    }

    // Without high-accuracy location a driving action opens the GPS-off screen and stays off; with
    // it, the action is enabled.
    @Test
    public void drivingActionsNeedHighAccuracyLocation() {
        UiHost.tapHeader(cards, "driving");
        CheckBox talkToMe = UiHost.actionBox(cards, "driving", R.string.action_name_talktome_driving);

        // Location has not been turned on in this test, so ticking talk-to-me leads to the GPS-off
        // screen instead of enabling the action.
        Activity shown = User.click(cards, talkToMe);
        assertTrue(shown instanceof GpsOffActivity);
        Intent gpsOff = shown.getIntent();
        // The extras carry the asking mode's key and a target-button value that depends on the
        // entry point: 100 from the tick box, 200 from the config button below.
        assertEquals("driving", gpsOff.getStringExtra(GpsOffActivity.EXTRA_KEY));
        assertEquals(100, gpsOff.getIntExtra(GpsOffActivity.EXTRA_TARGET_BUTTON, 0));
        assertFalse(talkToMe.isChecked());
        assertEquals(1, actionStatus(TALK_TO_ME_DRIVING));

        shown = User.click(cards, configButton(R.string.action_name_talktome_driving, "driving"));
        assertEquals(200, shown.getIntent().getIntExtra(GpsOffActivity.EXTRA_TARGET_BUTTON, 0));

        // Once location is on, the same tick enables the action at status 2.
        User.locationOn();
        User.click(cards, UiHost.actionBox(cards, "driving", R.string.action_name_talktome_driving));
        assertEquals(2, actionStatus(TALK_TO_ME_DRIVING));
    }

    // Home actions wait for a confirmed home; the location button then shows it, and opens the
    // location picker.
    @Test
    public void homeCardWaitsForConfirmedHome() {
        // Location is on, yet the home action box starts disabled because no home has been set.
        User.locationOn();
        UiHost.tapHeader(cards, "home");
        assertFalse(UiHost.actionBox(cards, "home", R.string.action_name_talktome_home).isEnabled());
        // The button is kept across the update below, so the test checks that this same view
        // changes its text.
        Button location = (Button) UiHost.card(cards, "home").findViewById(R.id.set_location_button);

        LocationClientProxy.getInstance(cards).setLocationData(new LocationData(LocationConfig.HOME,
                "12 Elm Street", 41.88, -87.63, null, 100f, LocationState.CONFIRMED));
        // Advancing time by 1000 ms gives the card a chance to pick up the confirmed home before
        // the assertions run.
        AppHost.passTime(1000);

        // After the update, the button shows the stored address and the action box becomes
        // enabled.
        assertEquals("12 Elm Street", location.getText().toString());
        CheckBox talkToMe = UiHost.actionBox(cards, "home", R.string.action_name_talktome_home);
        assertTrue(talkToMe.isEnabled());
        User.click(cards, talkToMe);
        assertEquals(2, actionStatus(TALK_TO_ME_HOME));

        assertTrue(User.click(cards, location) instanceof LocationPickerActivity);
    }

    // The sleep card's hour pickers show the window and change it (a 24-hour clock here).
    @Test
    public void sleepHourPickersChangeTheWindow() {
        // The 24-hour setting is written before the screen restarts, so the hour buttons are read
        // in 24-hour form.
        Settings.System.putString(cards.getContentResolver(), Settings.System.TIME_12_24, "24");
        cards = User.start();
        UiHost.tapHeader(cards, "sleep");
        Button start = (Button) UiHost.card(cards, "sleep").findViewById(R.id.start_time);
        Button end = (Button) UiHost.card(cards, "sleep").findViewById(R.id.end_time);
        assertEquals("23:00", start.getText().toString());
        assertEquals("06:00", end.getText().toString());

        // Clicking the start button opens a time picker, which is taken as the latest alert
        // dialog.
        User.click(cards, start);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        findFields(picker.getWindow().getDecorView(), fields);
        // findFields returns the dialog's EditTexts in tree order; the first is typed as hour 22
        // and the second as minute 30.
        for (int i = 0; i < 2; i++) {
            fields.get(i).requestFocus();
            fields.get(i).setText(i == 0 ? "22" : "30");
        }
        // Confirming stores a start time of 22:30, which is read back from SleepContextEventUtils,
        // shown on the button, and announced by one start-updated broadcast.
        User.click(cards, picker.getButton(AlertDialog.BUTTON_POSITIVE));

        Map<String, Integer> window = SleepContextEventUtils.getTime(cards, TimeFrame.START);
        assertEquals(22, (int) window.get(TimeFrame.START.getHourKey()));
        assertEquals(30, (int) window.get(TimeFrame.START.getMinuteKey()));
        assertEquals("22:30", start.getText().toString());
        assertEquals(1, AppHost.broadcasts("com.motorola.assist.intent.action.SLEEP_TIME_START_UPDATED").size());
    }

    private View configButton(int nameRes, String modeKey) {
        // This climbs two parents from the action's check box to its row, so it relies on the box
        // sitting exactly two levels below the row in the card's layout.
        View row = (View) UiHost.actionBox(cards, modeKey, nameRes).getParent().getParent();
        return row.findViewById(R.id.config_button);
    }

    /** The picker's typed-time fields (hour, then minute), where a user types the time. */
    private static void findFields(View view, List<EditText> fields) {
        // An EditText is added and not searched further; a ViewGroup's children are searched in
        // index order, which gives the hour-then-minute order the caller relies on.
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findFields(group.getChildAt(i), fields);
            }
        }
    }
}
