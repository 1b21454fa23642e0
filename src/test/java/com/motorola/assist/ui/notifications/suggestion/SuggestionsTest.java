/*
 * The weekly suggestion alarms are scheduled either at boot before opt-in or by opting in, then
 * fired one weekday at a time. The posted suggestions are read by id: 200 for Monday, 201 for
 * Wednesday and 202 for Friday. fire looks through all scheduled alarms for one that falls on the
 * weekday and carries the suggestion action, so other alarms are passed over. The suggestions
 * receiver's component state shows whether the weekly run has ended.
 */
package com.motorola.assist.ui.notifications.suggestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.ui.UiHost;
import com.motorola.assist.ui.screens.CardsActivity;
import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.hanashi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

/** The weekly suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

    // Before the user answers, boot sets the three weekly alarms and each posts an intro.
    @Test
    public void bootAlarmsPostIntroSuggestionsBeforeOptIn() throws Exception {
        AppHost.install();
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.settle();
        // Three alarms, one for each weekday fired in these tests.
        assertEquals(3, AppHost.alarms().size());

        fire(Calendar.MONDAY);

        Notification intro = suggestion(200);
        assertEquals(AppHost.app().getString(R.string.oob_intro_title), shadowOf(intro).getContentTitle().toString());
    }

    // Opting in sets the alarms; an alarm posts its mode's suggestion, and a tap opens the card
    // info; a mode once enabled is not suggested; after three alarms the receiver turns off.
    @Test
    public void optedInAlarmsPostSuggestionsThatOpenTheCardInfo() throws Exception {
        Activity cards = UiHost.optInAndStart();
        assertEquals(3, AppHost.alarms().size());

        fire(Calendar.WEDNESDAY);
        Notification meeting = suggestion(201);
        assertEquals(cards.getString(R.string.notification_suggestion_meeting), shadowOf(meeting).getContentTitle().toString());
        Intent tap = shadowOf(meeting.contentIntent).getSavedIntent();
        // The tap intent is launched through MainActivity, which is expected to show the cards
        // screen with the meeting card's info dialog open.
        Activity shown = AppHost.launch(MainActivity.class, tap);
        assertTrue(shown instanceof CardsActivity);
        DialogFragment info = (DialogFragment) shown.getFragmentManager().findFragmentByTag("CARD_INFO_DIALOG");
        assertNotNull(User.find(info.getDialog().getWindow().getDecorView(), cards.getString(R.string.card_info_header_meeting)));

        UiHost.tapHeader(shown, "sleep");
        // Ticking the sleep light-pulse action enables sleep, so Friday's alarm posts nothing at
        // 202, and after this second alarm the receiver is still in its default state.
        User.click(shown, UiHost.actionBox(shown, "sleep", R.string.action_name_lightpulse_sleep));
        fire(Calendar.FRIDAY);
        assertNull(suggestion(202));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, AppHost.componentState(SuggestionsReceiver.class));

        // The third alarm, on Monday, posts at 200 again, after which the receiver is disabled.
        fire(Calendar.MONDAY);
        assertNotNull(suggestion(200));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, AppHost.componentState(SuggestionsReceiver.class));
    }

    /** The alarm manager fires the suggestion alarm set for this weekday (not a sleep alarm). */
    private static void fire(int weekday) throws Exception {
        for (ScheduledAlarm alarm : AppHost.alarms()) {
            // The trigger time is read in the default time zone so its day of the week can be
            // compared.
            Calendar when = Calendar.getInstance();
            when.setTimeInMillis(alarm.getTriggerAtMs());
            // Both the weekday and the suggestion action must match; the first match is fired and
            // the loop returns, so one call fires at most one alarm.
            if (when.get(Calendar.DAY_OF_WEEK) == weekday && SuggestionAlarmScheduler.ACTION_SUGGESTION_ALARM_FIRED
                    .equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                AppHost.fireAlarm(alarm);
                return;
            }
        }
        // Reached only when no alarm matched, which fails the test instead of quietly firing
        // nothing.
        throw new AssertionError("no alarm for day " + weekday);
    }

    private static Notification suggestion(int id) {
        return AppHost.notification(id);
    }
}
