/*
 * Tests the missed-call flow started while driving. The first test reads out the contact, offers a
 * text, takes a dictated reply and sends it after a yes. The second sets the reply option to 1 and
 * checks that the quick reply goes only once per number. lastFlow takes the newest activity in the
 * list flows() returns.
 */
package com.motorola.hanashi.ui;

import static com.motorola.assist.AppHost.app;
import static com.motorola.hanashi.ui.TalkToMeHost.ALICE;
import static com.motorola.hanashi.ui.TalkToMeHost.BOB;
import static com.motorola.hanashi.ui.TalkToMeHost.advance;
import static com.motorola.hanashi.ui.TalkToMeHost.flows;
import static com.motorola.hanashi.ui.TalkToMeHost.install;
import static com.motorola.hanashi.ui.TalkToMeHost.isGone;
import static com.motorola.hanashi.ui.TalkToMeHost.lastSentSms;
import static com.motorola.hanashi.ui.TalkToMeHost.lastSpoken;
import static com.motorola.hanashi.ui.TalkToMeHost.missedCall;
import static com.motorola.hanashi.ui.TalkToMeHost.prefs;
import static com.motorola.hanashi.ui.TalkToMeHost.say;
import static com.motorola.hanashi.ui.TalkToMeHost.spoken;
import static com.motorola.hanashi.ui.TalkToMeHost.startDriving;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A missed call from a contact, while driving with talk-to-me on, is texted back by voice. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallFlowActivityTest {

    @Before
    public void setUp() {
        install();
    }

    @Test
    public void aMissedCallIsTextedBackWithTheDictatedReply() {
        startDriving();

        missedCall(ALICE);
        Activity flow = lastFlow();
        assertTrue(flow instanceof MissedCallFlowActivity);
        List<String> said = spoken();
        // The contact prompt is the next-to-last thing spoken, and the offer to text follows it.
        assertEquals(app().getString(R.string.prompt_missed_call_custom, "Alice Smith"), said.get(said.size() - 2));
        assertEquals(app().getString(R.string.prompt_missed_call_send_text2), lastSpoken());

        say("send text");
        // The dictated text is read back before the yes that sends it, and the sent message starts
        // with a capital.
        say("be right back");
        assertEquals(app().getString(R.string.prompt_incoming_you_said, "be right back"), lastSpoken());
        say("yes");

        assertEquals(ALICE + ": Be right back", lastSentSms());
        // Two seconds later the flow has closed.
        advance(2000);
        assertTrue(isGone(flow));
    }

    @Test
    public void theQuickReplyGoesOncePerNumber() {
        // With reply option 1, the flow offers the stored autoreply text, and one "send text"
        // sends it without dictation. commit writes synchronously, so the option is in place
        // before driving starts.
        prefs().edit().putInt(app().getString(R.string.prefkey_reply_option), 1).commit();
        startDriving();

        missedCall(ALICE);
        assertEquals(app().getString(R.string.prompt_missed_call_send_text), lastSpoken());
        say("send text");
        assertEquals(ALICE + ": " + app().getString(R.string.ui_sms_autoreply_body), lastSentSms());
        advance(2000);
        // The flow count is taken here so the next call from Alice can be shown to add exactly one
        // flow.
        int shown = flows().size();

        // Alice calls again: she has had the quick reply, so nothing is offered.
        missedCall(ALICE);
        advance(2000);
        // That one flow is the incoming-call flow, not a missed-call flow.
        assertEquals(shown + 1, flows().size());
        assertTrue(lastFlow() instanceof InvisibleIncomingCallFlowActivity);

        // Bob has not.
        missedCall(BOB);
        // BOB has not had the quick reply, so his missed call opens the missed-call flow and
        // offers it.
        assertTrue(lastFlow() instanceof MissedCallFlowActivity);
        assertEquals(app().getString(R.string.prompt_missed_call_send_text), lastSpoken());
    }

    private static Activity lastFlow() {
        List<Activity> flows = flows();
        return flows.get(flows.size() - 1);
    }
}
