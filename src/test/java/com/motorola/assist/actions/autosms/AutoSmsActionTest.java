package com.motorola.assist.actions.autosms;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.motorola.assist.AppHost;
import com.motorola.assist.CalendarContent;
import com.motorola.assist.PhoneContent;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** During a meeting, starred callers whose call was missed get the auto-reply SMS. */
@RunWith(RobolectricTestRunner.class)
public class AutoSmsActionTest {
    private static final String MEETING_AUTOSMS = "com.motorola.assist.actions.autosms.meeting";
    private static final String STARRED = "+1 650 555 0101";
    private static final String OTHER = "+1 650 555 0199";

    private PhoneContent phone;
    private CalendarContent calendar;

    @Before
    public void setUp() {
        AppHost.install();
        User.optIn();
        // The phone's contacts, SMS store and SMS service; the shadow SmsManager records what is sent.
        phone = PhoneContent.install();
        phone.addContact("Ann", "Ann", STARRED, true);
        phone.addContact("Bob", "Bob", OTHER, false);
        calendar = CalendarContent.register();
        AutoSmsActionPrefs.setCustomMessage(AppHost.app(), "meeting", "In a meeting, call you at 3");
        EngineRun.enable(MEETING_AUTOSMS);
    }

    // A starred contact's missed call during a meeting gets the mode's reply, once per number.
    @Test
    public void missedStarredCallerGetsTheReplyOnce() {
        calendar.meetingNow();
        AppHost.missedCall(STARRED);
        assertEquals(STARRED, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
                .getDestinationAddress());
        assertEquals(Collections.singletonList(STARRED + ": In a meeting, call you at 3"), phone.sentMessages());

        AppHost.missedCall(STARRED);
        assertEquals(1, phone.sentMessages().size());
    }

    // An answered call, a caller who is not starred, and a missed call outside the meeting get no
    // reply; the next meeting replies afresh.
    @Test
    public void onlyMissedStarredCallsDuringTheMeetingGetAReply() {
        long meeting = calendar.meetingNow();
        AppHost.callState(CALL_STATE_RINGING, STARRED);
        AppHost.callState(CALL_STATE_OFFHOOK, null);
        AppHost.callState(CALL_STATE_IDLE, null);
        AppHost.missedCall(OTHER);
        assertEquals(0, phone.sentMessages().size());

        calendar.endMeeting(meeting);
        AppHost.missedCall(STARRED);
        assertEquals(0, phone.sentMessages().size());

        calendar.meetingNow();
        AppHost.missedCall(STARRED);
        AppHost.missedCall(STARRED);
        assertEquals(Arrays.asList(STARRED + ": In a meeting, call you at 3"), phone.sentMessages());
    }
}
