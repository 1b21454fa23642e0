/*
 * Checks that the driving resume-music action opens the installed music player and sends it a play
 * key two seconds after driving starts. It does so only when a wired headset or Bluetooth audio is
 * on and no music is already playing. Driving states go in through AppHost.contextState.
 * Robolectric's main looper is idled by hand to release the delayed key.
 */
package com.motorola.assist.actions.resumemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.actions.ActionRun;
import com.motorola.assist.engine.EngineRun;
import com.motorola.context.ContextEngineProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Resume music when driving starts with a headset or Bluetooth audio on. */
@RunWith(RobolectricTestRunner.class)
public class ResumeMusicActionTest {
    private static final String RESUME_MUSIC = "com.motorola.assist.actions.resumemusic.driving";
    private static final String PLAYER = "com.google.android.music";

    @Before
    public void setUp() {
        AppHost.install();
        User.optIn();
        MusicApps.install(PLAYER, "Play Music");
        MusicApps.opened();
        // The action is enabled last, after the opt-in and after the player it will open is
        // installed.
        EngineRun.enable(RESUME_MUSIC);
    }

    // Driving starts with a wired headset on: the music app opens and, two seconds on, gets
    // the play key.
    @Test
    public void drivingWithAHeadsetResumesTheMusic() {
        ActionRun.audio().setWiredHeadsetOn(true);
        drive("InVehicle");
        assertEquals(5, EngineRun.modeStatus("driving"));
        assertEquals(PLAYER, MusicApps.opened());
        // The key is held back until the main looper is idled past two seconds. Checking zero
        // before idling shows that the delay exists.
        assertEquals(0, MusicApps.playKeys(PLAYER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, MusicApps.playKeys(PLAYER));
    }

    // No headset and no Bluetooth audio: nothing. Bluetooth audio counts, but not while music
    // already plays.
    @Test
    public void onlyWithAHeadsetOrBluetoothAudioAndNoMusicPlaying() {
        drive("InVehicle");
        // The first drive starts and ends with neither headset nor Bluetooth on. The second has
        // Bluetooth on but music already active. A single idle afterwards covers any delayed key
        // from either drive, so the nulls below cover both cases.
        drive("None");
        ActionRun.audio().setBluetoothA2dpOn(true);
        shadowOf(ActionRun.audio()).setIsMusicActive(true);
        drive("InVehicle");
        drive("None");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(MusicApps.opened());
        assertEquals(0, MusicApps.playKeys(PLAYER));

        // Only the music-active flag changes here, so this drive shows that Bluetooth audio alone
        // is enough.
        shadowOf(ActionRun.audio()).setIsMusicActive(false);
        drive("InVehicle");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PLAYER, MusicApps.opened());
        assertEquals(1, MusicApps.playKeys(PLAYER));
    }

    private static void drive(String state) {
        // Publishes a drive state with a null config. In these tests "InVehicle" starts driving
        // and "None" ends it.
        AppHost.contextState(ContextEngineProvider.PUBLISHER_DRIVE, null, state);
    }
}
