/*
 * Checks that the meeting mode follows the calendar events happening now, and that its scheduled
 * check ends it. Each test registers a fake calendar provider through CalendarContent, adds the
 * user's calendars, opts in and enables the meeting ringer. It then adds events and reads the
 * mode's status and token. The first test lets one event run out and fires the check alarm; the
 * second adds events that each fail one rule, then one that passes.
 */
package com.motorola.assist.engine.mode.activity.meeting;

import static com.motorola.assist.AppHost.alarm;
import static com.motorola.assist.engine.EngineRun.actionStatus;
import static com.motorola.assist.engine.EngineRun.modeStatus;
import static com.motorola.assist.engine.EngineRun.modeToken;
import static org.junit.Assert.assertEquals;

import android.provider.CalendarContract.Attendees;

import com.motorola.assist.AppHost;
import com.motorola.assist.CalendarContent;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Calendar events now (busy, accepted, not all-day) start and end the meeting mode on alarms. */
@RunWith(RobolectricTestRunner.class)
public class MeetingModeTest {
    private static final String RINGER_MEETING = "com.motorola.assist.actions.ringer.meeting";
    private static final String CHECK = "com.motorola.assist.intent.action.CALENDAR_SCHEDULED_CHECK";
    /**
     * The user's account: calendars are created under it, and the organizer of the counted event
     * is this same address.
     */
    private static final String ME = "me@example.com";
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;

    @Test
    public void anAcceptedBusyEventNowStartsMeetingAndItsEndStopsIt() throws InterruptedException {
        AppHost.install();
        CalendarContent calendar = CalendarContent.register();
        long work = calendar.addCalendar(ME, "Work");
        User.optIn();

        // The event ends 3 s from now so the test can wait it out, and it began an hour before, so
        // it is current when the ringer is enabled.
        long end = System.currentTimeMillis() + 3000;
        long review = calendar.addEvent(work, end - HOUR, end,
                "selfAttendeeStatus", Attendees.ATTENDEE_STATUS_ACCEPTED);
        EngineRun.enable(RINGER_MEETING);
        assertEquals(5, modeStatus(MeetingMode.KEY));
        // The token is "meeting" followed by the event id, naming the event that started the mode.
        assertEquals("meeting" + review, modeToken(MeetingMode.KEY));
        assertEquals(5, actionStatus(RINGER_MEETING));
        // The check is set 2000 ms after the event's end, so end + 2000 exactly.
        assertEquals("the next check, 2 s after the end", end + 2000, alarm(CHECK).triggerAtTime);

        // The event ends (the check only needs its end passed), then the alarm fires.
        Thread.sleep(Math.max(0, end + 1 - System.currentTimeMillis()));
        AppHost.fireAlarm(CHECK);
        assertEquals(2, modeStatus(MeetingMode.KEY));
        assertEquals(2, actionStatus(RINGER_MEETING));
    }

    @Test
    public void onlyBusyAcceptedTimedEventsOfTheMeetingCalendarsCount() {
        AppHost.install();
        CalendarContent calendar = CalendarContent.register();
        long work = calendar.addCalendar(ME, "Work");
        long family = calendar.addCalendar(ME, "Family");
        User.optIn();
        EngineRun.enable(RINGER_MEETING);
        // The user leaves the family calendar out on the meeting calendars screen.
        MeetingContextEventUtils.setMeetingCalendarsPref(AppHost.app(), Arrays.asList(
                new CalendarInfo(work, "Work", ME, true), new CalendarInfo(family, "Family", ME, false)));

        long now = System.currentTimeMillis();
        int accepted = Attendees.ATTENDEE_STATUS_ACCEPTED;
        // Each of these events is current and fails one rule; the assert message names the rules
        // in the order the events are added.
        calendar.addEvent(work, now - HOUR, now + HOUR, "selfAttendeeStatus", accepted, "availability", 1);
        calendar.addEvent(work, now - HOUR, now + HOUR, "selfAttendeeStatus", accepted, "allDay", 1);
        calendar.addEvent(work, now - HOUR, now + HOUR, "selfAttendeeStatus", accepted, "eventStatus", 2);
        calendar.addEvent(work, now - HOUR, now + HOUR, "organizer", "boss@example.com");
        calendar.addEvent(family, now - HOUR, now + HOUR, "selfAttendeeStatus", accepted);
        long planning = calendar.addEvent(work, now - HOUR, now + HOUR, "organizer", ME);
        // planning has the user as organizer plus a guest, so it is the case with guests and does
        // not count.
        calendar.addAttendee(planning, ME, Attendees.RELATIONSHIP_ORGANIZER, accepted);
        calendar.addAttendee(planning, "guest@example.com", Attendees.RELATIONSHIP_ATTENDEE, 0);
        // Signals the calendar change so the mode checks the events again before the assert.
        calendar.changed();
        assertEquals("free, all-day, cancelled, unanswered, with guests or in another calendar",
                2, modeStatus(MeetingMode.KEY));

        // focus has the user as its only attendee, the one event that passes; the token then names
        // it.
        long focus = calendar.addEvent(work, now - HOUR, now + HOUR, "organizer", ME);
        calendar.addAttendee(focus, ME, Attendees.RELATIONSHIP_ORGANIZER, accepted);
        calendar.changed();
        assertEquals("the user's own event without guests", 5, modeStatus(MeetingMode.KEY));
        assertEquals("meeting" + focus, modeToken(MeetingMode.KEY));
    }
}
