/*
 * The calendar provider is seeded with two calendars and an accepted event that is in progress
 * now, then the user opts in and the meeting ringer action is enabled, which puts the meeting mode
 * at status 5. The screen is built with an ActivityController, so the test can pause and stop it,
 * which is when the choice is saved. It then starts and resumes the screen again to check that the
 * choice was kept.
 */
package com.motorola.assist.ui.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract.Attendees;
import android.widget.CheckBox;
import android.widget.ListView;

import com.motorola.assist.AppHost;
import com.motorola.assist.CalendarContent;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.ui.UiHost;
import com.motorola.hanashi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The meeting calendars screen. */
@RunWith(RobolectricTestRunner.class)
public class PrefMeetingSettingTest {

    // The screen lists the calendars, all chosen at first; unticking one is saved when the user
    // leaves, and the meeting scan then leaves out its events.
    @Test
    public void chosenCalendarsAreSavedAndTheMeetingScanUsesOnlyThem() {
        // The calendars are registered before opt-in; the event runs from one minute ago to one
        // hour from now, so it is current when meeting is enabled.
        CalendarContent calendars = CalendarContent.register();
        calendars.addCalendar("me@example.com", "Work");
        long family = calendars.addCalendar("me@example.com", "Family");
        long now = System.currentTimeMillis();
        calendars.addEvent(family, now - 60000, now + 3600000,
                "title", "Parents' evening", "selfAttendeeStatus", Attendees.ATTENDEE_STATUS_ACCEPTED);
        Activity cards = UiHost.optInAndStart();
        EngineRun.enable("com.motorola.assist.actions.ringer.meeting");
        assertEquals("a meeting in a chosen calendar", 5, EngineRun.modeStatus("meeting"));

        ActivityController<PrefMeetingSetting> screen = Robolectric.buildActivity(PrefMeetingSetting.class,
                new Intent(cards, PrefMeetingSetting.class)).setup();
        // Advancing time by 100 ms lets the list load its calendars before it is read.
        AppHost.passTime(100);
        ListView list = screen.get().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(box(list, 1).isChecked());
        // Row 1 has to be the calendar holding the event, since unticking it is what takes the
        // meeting mode out of status 5.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertFalse(box(list, 1).isChecked());
        // Pausing and stopping the screen saves the choice, which is checked by one config-changed
        // broadcast and by meeting dropping to status 2.
        screen.pause().stop();
        AppHost.settle();

        assertEquals(1, AppHost.broadcasts("com.motorola.assist.intent.action.CALENDAR_CONFIG_CHANGED").size());
        assertEquals("the meeting's calendar left out", 2, EngineRun.modeStatus("meeting"));
        screen.start().resume();
        AppHost.passTime(100);
        assertFalse("kept", box(list, 1).isChecked());
        assertTrue(box(list, 0).isChecked());
    }

    private static CheckBox box(ListView list, int position) {
        // ListView creates child rows only during layout, so it is measured and laid out at 480 by
        // 800 before getChildAt is called.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position).findViewById(R.id.selected);
    }
}
