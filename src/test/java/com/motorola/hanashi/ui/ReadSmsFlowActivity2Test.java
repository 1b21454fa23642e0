/*
 * Drives the talk-to-me SMS flow end to end through TalkToMeHost under Robolectric. setUp installs
 * a phone with two contacts, ticks talk-to-me and reports driving. Each test then receives an SMS
 * and speaks answers to whichever recognizer is listening. It checks the spoken prompts, the texts
 * shown, the flows brought up and what the SMS manager sent. The tests also cover a second message
 * waiting for the first flow, two failed answers ending the flow, and messages that start no flow
 * at all.
 */
package com.motorola.hanashi.ui;

import static com.motorola.assist.AppHost.app;
import static com.motorola.hanashi.ui.TalkToMeHost.ALICE;
import static com.motorola.hanashi.ui.TalkToMeHost.BOB;
import static com.motorola.hanashi.ui.TalkToMeHost.advance;
import static com.motorola.hanashi.ui.TalkToMeHost.drive;
import static com.motorola.hanashi.ui.TalkToMeHost.flows;
import static com.motorola.hanashi.ui.TalkToMeHost.install;
import static com.motorola.hanashi.ui.TalkToMeHost.isGone;
import static com.motorola.hanashi.ui.TalkToMeHost.lastSentSms;
import static com.motorola.hanashi.ui.TalkToMeHost.lastSpoken;
import static com.motorola.hanashi.ui.TalkToMeHost.receiveSms;
import static com.motorola.hanashi.ui.TalkToMeHost.say;
import static com.motorola.hanashi.ui.TalkToMeHost.shown;
import static com.motorola.hanashi.ui.TalkToMeHost.spoken;
import static com.motorola.hanashi.ui.TalkToMeHost.startDriving;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An SMS that comes in while driving with talk-to-me on is read and answered by voice. */
@RunWith(RobolectricTestRunner.class)
public class ReadSmsFlowActivity2Test {

    @Before
    public void setUp() {
        // install clears the host's static screen, voice and recognizer records, so it must run
        // before startDriving brings up any screen.
        install();
        startDriving();
    }

    @Test
    public void anSmsIsReadAndAnsweredAndTheNextOneFollows() {
        receiveSms(ALICE, "Running late :)");
        // flows() lists flows oldest first and keeps gone ones, so index 0 stays Alice's flow for
        // the whole test.
        Activity alice = flows().get(0);
        // After the greeting of the time of day, if any.
        assertTrue(lastSpoken().endsWith(app().getString(R.string.prompt_incoming_sms_read_or_ignore, "Alice")));
        assertTrue(shown(alice).contains("Alice Smith"));

        say("read it");
        // The emoticon reaches the speech engine as words: ":)" becomes " smiley face ".
        assertTrue(spoken().contains("Alice says: Running late  smiley face ."));
        assertEquals(app().getString(R.string.prompt_incoming_sms_send_text2, "Alice"), lastSpoken());

        // Bob's message comes in meanwhile and waits for this flow.
        receiveSms(BOB, "Call me");
        // Still one flow: Bob's message brings up no screen while Alice's flow is active.
        assertEquals(1, flows().size());

        say("send text");
        assertEquals(app().getString(R.string.prompt_say_your_response), lastSpoken());
        say("on my way");
        assertEquals(app().getString(R.string.prompt_incoming_you_said, "on my way"), lastSpoken());
        // The phrase was said in lower case but is shown with a capital.
        assertTrue(shown(alice).contains("On my way"));
        say("yes");
        assertEquals(ALICE + ": On my way", lastSentSms());

        // Once this flow is gone, Bob's starts.
        advance(500);
        assertTrue(isGone(alice));
        assertEquals(2, flows().size());
        assertEquals(app().getString(R.string.prompt_incoming_sms_read_or_ignore, "Bob"), lastSpoken());

        say("ignore");
        advance(2000);
        // Index 1 is Bob's flow; Alice's stays at index 0 though it is gone.
        assertTrue(isGone(flows().get(1)));
        // Ignoring sends nothing, so the last message sent is still the reply to Alice.
        assertEquals(ALICE + ": On my way", lastSentSms());
    }

    @Test
    public void twoAnswersNotUnderstoodEndWithTheErrorPrompt() {
        receiveSms(ALICE, "Running late");

        // The first unmatched answer gets a re-prompt; the second, on the next line, ends the flow
        // with the error prompt.
        say("what was that");
        assertEquals(app().getString(R.string.prompt_did_not_understand), lastSpoken());
        say("maybe tomorrow");
        assertEquals(app().getString(R.string.prompt_recognizer_generic_error), lastSpoken());

        assertTrue(isGone(flows().get(0)));
        assertNull(lastSentSms());
    }

    // An empty answer matches no command.
    @Test
    public void anEmptyAnswerIsNotUnderstood() {
        receiveSms(ALICE, "Running late");

        say("");
        assertEquals(app().getString(R.string.prompt_did_not_understand), lastSpoken());
        assertFalse(isGone(flows().get(0)));
    }

    @Test
    public void anSmsIsLeftAloneOnVibrateInDoNotDisturbAndAfterTheDrive() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Each blocking condition is set only around one message and restored after it, so each of
        // the three messages meets a single condition.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        receiveSms(ALICE, "Running late");
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // Do-not-disturb is turned on through the global zen_mode setting.
        Settings.Global.putInt(app().getContentResolver(), "zen_mode", 1);
        receiveSms(ALICE, "Running late");
        Settings.Global.putInt(app().getContentResolver(), "zen_mode", 0);

        // Any driving state other than the "InVehicle" reported at setup ends the drive.
        drive("None");
        receiveSms(ALICE, "Running late");

        assertTrue(flows().isEmpty());
    }
}
