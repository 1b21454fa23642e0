/*
 * Checks the analytics events that CheckinEvent publishes along real app paths, and checks that
 * malformed log broadcasts are dropped. Both tests count the published events first and look only
 * at the ones added after that count, because the list may already hold events. assertPublished
 * finds an event by the MOT_ASSIST tag, its name and an exact map of values built from alternating
 * key and value arguments.
 */
package com.motorola.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {

    /**
     * An event of each helper is published with its values: assist's from the first screen
     * the app opens, talk-to-me's from its settings screen, the battery saver's from its rule
     * turned on.
     */
    @Test
    public void eachHelpersEventIsPublished() {
        Application app = RuntimeEnvironment.getApplication();
        // Events before this index are ignored by the checks below.
        int before = CheckinEvent.getPublishedEvents().size();

        // The IntroActivity launch event expected below comes from this start.
        AppHost.install();
        User.start();

        // The intent's type names the talk-to-me action and its extras name the driving mode.
        // Following it from a plain activity produces the DrivingAOVPickerActivity UI_LAUNCH event
        // checked below.
        Intent config = new Intent("com.motorola.assist.intent.action.LAUNCH_CONFIG")
                .setType("action/com.motorola.hanashi.talktome")
                .putExtra("com.motorola.assist.intent.extra.MODE_KEY", "driving")
                .putExtra("com.motorola.assist.intent.extra.ACTION_KEY", "com.motorola.hanashi.talktome.driving");
        AppHost.follow(startedBy(config));

        // The saver reads the platform's sticky battery state before it logs.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The rule-state broadcast is limited to this package, names the first low-battery action
        // and turns it on. settle() then lets the receiver run before the events are read.
        Intent rule = new Intent("com.motorola.contextual.smartrules.rulestate")
                .setPackage(app.getPackageName())
                .putExtra("com.motorola.contextual.smartrules.changedrule",
                        "com.motorola.smartactions.low_battery.action.1")
                .putExtra("com.motorola.contextual.smartrules2.enablerule", true);
        app.sendBroadcast(rule);
        AppHost.settle();

        List<CheckinEvent> events = CheckinEvent.getPublishedEvents();
        // subList keeps only the events published during this test.
        events = events.subList(before, events.size());
        // The expected app_ver values differ: "1" for the intro screen and "1.0" for the other two
        // events.
        assertPublished(events, "APP", "type", "IntroActivity", "action", "UI_LAUNCHED", "app_ver", "1");
        assertPublished(events, "APP", "type", "DrivingAOVPickerActivity", "action", "UI_LAUNCH",
                "app_ver", "1.0");
        assertPublished(events, "ACTION", "mode", "Low Battery Action 1", "action", "ENABLED",
                "desc", "Low Battery Action 1", "app_ver", "1.0");
    }

    /** An event without values, or with values that are not text, is not published. */
    @Test
    public void eventsWithoutTextValuesAreDropped() {
        int before = CheckinEvent.getPublishedEvents().size();
        // One map is empty and the other holds an Integer value, and neither may produce an event.
        HashMap<String, Object> notText = new HashMap<>();
        notText.put("level", 15);
        // The wildcard map type lets both maps sit in one list.
        for (HashMap<String, ?> values : Arrays.asList(new HashMap<String, String>(), notText)) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent("com.motorola.checkin.intent.action.LOG_ANALYTICS")
                            .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                            .putExtra("analytics_tag", "MOT_ASSIST")
                            .putExtra("analytics_event", "APP")
                            .putExtra("analytics_event_version", "1.0")
                            .putExtra("analytics_data", values));
            AppHost.settle();
        }
        // An unchanged count shows that both broadcasts were dropped.
        assertEquals(before, CheckinEvent.getPublishedEvents().size());
    }

    /** An activity that starts the given intent, as the cards screen starts an action's config. */
    private static Activity startedBy(Intent intent) {
        // setup() takes the activity to resumed, so startActivity runs as it would from a visible
        // screen.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        from.startActivity(intent);
        return from;
    }

    /**
     * values must hold key and value pairs; with an odd count, the read at i + 1 goes past the
     * end.
     */
    private static void assertPublished(List<CheckinEvent> events, String name, String... values) {
        Map<String, String> expected = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            expected.put(values[i], values[i + 1]);
        }
        for (CheckinEvent event : events) {
            if ("MOT_ASSIST".equals(event.getTag()) && name.equals(event.getEventName())
                    && expected.equals(event.getValues())) {
                return;
            }
        }
        // assertTrue with false always fails, and its message lists the expected map and every
        // event searched.
        assertTrue(name + " " + expected + " not in " + events, false);
    }
}
