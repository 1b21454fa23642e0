package com.motorola.assist.actions.autosms;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.motorola.assist.actions.ActionRun;
import com.motorola.assist.actions.CalendarContent;
import com.motorola.assist.actions.PhoneContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** J22: during a meeting, starred callers whose call was missed get the auto-reply SMS. */
@RunWith(RobolectricTestRunner.class)
public class AutoSmsActionTest {
    private static final String MEETING_AUTOSMS = "com.motorola.assist.actions.autosms.meeting";
    private static final String STARRED = "+1 650 555 0101";
    private static final String OTHER = "+1 650 555 0199";

    private PhoneContent phone;
    private CalendarContent calendar;

    @Before
    public void setUp() {
        ActionRun.startOptedIn();
        // The phone's SMS service, which Robolectric leaves out: it answers the default
        // subscription, and the shadow SmsManager records what is sent.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        phone = PhoneContent.install();
        phone.addContact("Ann", STARRED, true);
        phone.addContact("Bob", OTHER, false);
        calendar = CalendarContent.install();
        AutoSmsActionPrefs.setCustomMessage(ActionRun.app(), "meeting", "In a meeting, call you at 3");
        ActionRun.enable(MEETING_AUTOSMS);
    }

    // J22: a starred contact's missed call during a meeting gets the mode's reply, once per number.
    @Test
    public void missedStarredCallerGetsTheReplyOnce() {
        calendar.meetingNow();
        ActionRun.missedCall(STARRED);
        assertEquals(STARRED, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
                .getDestinationAddress());
        assertEquals(Collections.singletonList(STARRED + ": In a meeting, call you at 3"), phone.sentMessages());

        ActionRun.missedCall(STARRED);
        assertEquals(1, phone.sentMessages().size());
    }

    // An answered call, a caller who is not starred, and a missed call outside the meeting get no
    // reply; the next meeting replies afresh.
    @Test
    public void onlyMissedStarredCallsDuringTheMeetingGetAReply() {
        long meeting = calendar.meetingNow();
        ActionRun.phoneState(EXTRA_STATE_RINGING, STARRED);
        ActionRun.phoneState(EXTRA_STATE_OFFHOOK, null);
        ActionRun.phoneState(EXTRA_STATE_IDLE, null);
        ActionRun.missedCall(OTHER);
        assertEquals(0, phone.sentMessages().size());

        calendar.endMeeting(meeting);
        ActionRun.missedCall(STARRED);
        assertEquals(0, phone.sentMessages().size());

        calendar.meetingNow();
        ActionRun.missedCall(STARRED);
        ActionRun.missedCall(STARRED);
        assertEquals(Arrays.asList(STARRED + ": In a meeting, call you at 3"), phone.sentMessages());
    }
}
