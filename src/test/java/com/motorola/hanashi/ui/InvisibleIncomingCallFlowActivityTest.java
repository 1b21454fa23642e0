/*
 * Starts driving with talk-to-me on, rings a call from ALICE and checks the voice flow that
 * announces it. The PhoneTelecom shadow records in sAsked what the phone was asked to do, and
 * callState reads the resulting state. setUp keeps the first flow activity so each test can check
 * that it is gone when the flow ends.
 */
package com.motorola.hanashi.ui;

import static com.motorola.assist.AppHost.app;
import static com.motorola.hanashi.ui.TalkToMeHost.ALICE;
import static com.motorola.hanashi.ui.TalkToMeHost.advance;
import static com.motorola.hanashi.ui.TalkToMeHost.callState;
import static com.motorola.hanashi.ui.TalkToMeHost.flows;
import static com.motorola.hanashi.ui.TalkToMeHost.install;
import static com.motorola.hanashi.ui.TalkToMeHost.isGone;
import static com.motorola.hanashi.ui.TalkToMeHost.isListening;
import static com.motorola.hanashi.ui.TalkToMeHost.lastSpoken;
import static com.motorola.hanashi.ui.TalkToMeHost.say;
import static com.motorola.hanashi.ui.TalkToMeHost.silence;
import static com.motorola.hanashi.ui.TalkToMeHost.spoken;
import static com.motorola.hanashi.ui.TalkToMeHost.startDriving;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** A call that rings while driving with talk-to-me on is announced and answered by voice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkToMeHost.PhoneTelecom.class)
public class InvisibleIncomingCallFlowActivityTest {

    private Activity mFlow;

    @Before
    public void setUp() {
        install();
        startDriving();
        callState(TelephonyManager.CALL_STATE_RINGING, ALICE);
        mFlow = flows().get(0);
        // The announcement is the caller prompt followed directly by the incoming-call prompt,
        // joined as one spoken string.
        assertEquals(app().getString(R.string.prompt_incoming_call_from, "Alice Smith")
                + app().getString(R.string.prompt_incoming_call), lastSpoken());
    }

    @Test
    public void answerAnswersTheCallOnTheSpeaker() {
        // Answering must ask the phone to answer exactly once, go off hook, turn the speaker on
        // and close the flow.
        say("answer");

        assertTrue(is(R.array.prompt_call_answer, lastSpoken()));
        assertEquals(Collections.singletonList("answer"), TalkToMeHost.PhoneTelecom.sAsked);
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, TalkToMeHost.callState());
        assertTrue(((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertTrue(isGone(mFlow));
    }

    @Test
    public void ignoreEndsTheCall() {
        say("ignore");

        // The first reply to the call's announcement; the ended call then counts as missed.
        assertTrue(is(R.array.prompt_call_ignore, spoken().get(1)));
        // Ignoring asks the phone only to end the call, which leaves it idle.
        assertEquals(Collections.singletonList("end"), TalkToMeHost.PhoneTelecom.sAsked);
        assertEquals(TelephonyManager.CALL_STATE_IDLE, TalkToMeHost.callState());
        assertTrue(isGone(mFlow));
    }

    @Test
    public void silenceIsAskedAgainOnceThenTimesOut() {
        // A silence of 4100 ms outlasts one listening window, so the flow prompts again and keeps
        // listening.
        silence(4100);
        assertTrue(is(R.array.prompt_time_out_answer_or_ignore, lastSpoken()));
        assertTrue(isListening());

        // A second silence gives the timeout error prompt. After 1600 ms more the flow has closed
        // without asking the phone anything, and the call still rings.
        silence(4100);
        assertEquals(app().getString(R.string.prompt_recognizer_timeout_error), lastSpoken());
        advance(1600);
        assertTrue(isGone(mFlow));
        assertTrue(TalkToMeHost.PhoneTelecom.sAsked.isEmpty());
        assertEquals(TelephonyManager.CALL_STATE_RINGING, TalkToMeHost.callState());
    }

    /** Whether the prompt is one of the array's. */
    private static boolean is(int array, String prompt) {
        // Prompts are checked by membership because the flow may speak any entry of the array.
        return Arrays.asList(app().getResources().getStringArray(array)).contains(prompt);
    }
}
