/*
 * Checks the driving card's resume-music config screen against three fake players, then checks
 * that a drive opens the chosen one. The players go in through MusicApps before the card opens,
 * and location is turned on. The card's config button opens ResumeMusicActionConfigActivity, and
 * the test pauses and stops its controller to leave it. The saved package, the engine's action
 * status and the player opened on a drive are read afterwards.
 */
package com.motorola.assist.actions.resumemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.actions.ActionRun;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screen to choose the music app that resume music opens. */
@RunWith(RobolectricTestRunner.class)
public class ResumeMusicActionConfigActivityTest {
    private static final String RESUME_MUSIC = "com.motorola.assist.actions.resumemusic.driving";

    // Opened from the driving card, the screen lists the media players, the default one first
    // and chosen, the others by name; the player chosen is saved on leaving, the action ticked, and
    // the next drive opens that player.
    @Test
    public void chosenPlayerIsTheOneResumed() {
        AppHost.install();
        User.optIn();
        // The players are installed as Radio, Play Music, Beats, yet the list is expected as Play
        // Music, Beats, Radio: the com.google.android.music player first, then the rest by label.
        MusicApps.install("com.example.radio", "Radio");
        MusicApps.install("com.google.android.music", "Play Music");
        MusicApps.install("com.example.beats", "Beats");
        User.locationOn();
        Activity cards = User.openCard(User.start(), R.string.title_driving);
        ActionRun.tapAction(cards, ImageButton.class, RESUME_MUSIC);
        ActivityController<ResumeMusicActionConfigActivity> screen =
                AppHost.opened(cards, ResumeMusicActionConfigActivity.class);

        ListView list = (ListView) screen.get().findViewById(android.R.id.list);
        assertEquals(3, list.getCount());
        assertEquals("Play Music", list.getItemAtPosition(0).toString());
        assertEquals("Beats", list.getItemAtPosition(1).toString());
        assertEquals("Radio", list.getItemAtPosition(2).toString());
        // Nothing has been chosen yet, so row 0 being checked shows the default player starts out
        // selected.
        assertTrue(((RadioButton) list.getChildAt(0).findViewById(R.id.radio)).isChecked());
        // Position 2 is Radio in the order asserted above, and its package is the one expected in
        // the prefs.
        shadowOf(list).performItemClick(2);
        AppHost.settle();
        assertTrue(((RadioButton) list.getChildAt(2).findViewById(R.id.radio)).isChecked());
        screen.pause().stop();
        AppHost.settle();
        assertEquals("com.example.radio", Prefs.getPreferences(AppHost.app())
                .getString(ResumeMusicAction.KEY_SELECTED_MUSIC_APP_PKG, null));
        assertEquals(2, EngineRun.actionStatus(RESUME_MUSIC));

        // Drains any earlier starts, so the last opened() sees only those made after the drive
        // event.
        MusicApps.opened();
        ActionRun.audio().setWiredHeadsetOn(true);
        // With the headset on, a drive publisher state of InVehicle is what the test expects to
        // open the saved player.
        AppHost.contextState(ContextEngineProvider.PUBLISHER_DRIVE, null, "InVehicle");
        assertEquals("com.example.radio", MusicApps.opened());
    }
}
