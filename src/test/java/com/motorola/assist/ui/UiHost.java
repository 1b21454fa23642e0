package com.motorola.assist.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.assist.AppHost;
import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.hanashi.R;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the app's screens as a user does, for the tests of the cards, settings and notifications. */
public final class UiHost {

    public static final String[] MODE_KEYS = {"driving", "meeting", "sleep", "home", "work"};

    private UiHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host's stand-ins and the application's start. */
    public static void install() {
        AppHost.install();
        AppHost.settle();
    }

    /** Starts the app from the launcher and returns the screen it leads to. */
    public static Activity start() {
        Activity shown = AppHost.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        passTime(1000);
        return shown;
    }

    /** A new user's way in: intro, "Yes" on the opt-in, then the app started again. */
    public static Activity optInAndStart() {
        install();
        Activity intro = start();
        click(click(intro, R.string.intro_next), R.string.optin_yes);
        return start();
    }

    /** Lets the given time pass on the main looper (animations, delayed posts), then settles. */
    public static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.settle();
    }

    /** Clicks the visible view that shows the given text, then returns the screen on top. */
    public static Activity click(Activity screen, int textRes) {
        return click(screen, find(screen.getWindow().getDecorView(), screen.getString(textRes)));
    }

    /** Clicks a view as a user would, then returns the screen on top. */
    public static Activity click(Activity screen, View view) {
        assertNotNull("nothing to click", view);
        view.performClick();
        passTime(1000);
        return AppHost.follow(screen);
    }

    /** The titles of the rows of a settings screen, top to bottom. */
    public static List<String> rows(Activity settings) {
        ListAdapter adapter = ((ListView) settings.findViewById(android.R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && !(item instanceof PreferenceCategory)) {
                titles.add(String.valueOf(((Preference) item).getTitle()));
            }
        }
        return titles;
    }

    /** Taps the row of a settings screen that has the given title, then returns the screen on top. */
    public static Activity clickRow(Activity settings, int titleRes) {
        tapRow(settings, titleRes);
        return AppHost.follow(settings);
    }

    /** Taps the row of a settings screen that has the given title. */
    public static void tapRow(Activity settings, int titleRes) {
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && !(item instanceof PreferenceCategory)
                    && settings.getString(titleRes).contentEquals(((Preference) item).getTitle())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                passTime(1000);
                return;
            }
        }
        throw new AssertionError("no row: " + settings.getString(titleRes));
    }

    /** The visible view under a root that shows the text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The card of a mode on the cards screen (its fragment's view), or null. */
    public static View card(Activity cards, String modeKey) {
        Fragment fragment = cards.getFragmentManager().findFragmentByTag(modeKey);
        return fragment == null ? null : fragment.getView();
    }

    /** The keys of the cards shown on the cards screen, top to bottom. */
    public static List<String> shownCards(Activity cards) {
        ViewGroup container = cards.findViewById(R.id.mode_fragment_container);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View slot = container.getChildAt(i);
            for (String key : MODE_KEYS) {
                View card = card(cards, key);
                if (slot.getVisibility() == View.VISIBLE && card != null && card.getParent() == slot) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /** Opens or closes a card by tapping its header, as a user does. */
    public static void tapHeader(Activity cards, String modeKey) {
        click(cards, card(cards, modeKey).findViewById(R.id.header_container));
    }

    /** Whether a card shows its actions. */
    public static boolean isOpen(Activity cards, String modeKey) {
        return card(cards, modeKey).findViewById(R.id.actions_container).getVisibility() == View.VISIBLE;
    }

    /** The tick box of an action on a card, found by the action's name. */
    public static CheckBox actionBox(Activity cards, String modeKey, int nameRes) {
        return (CheckBox) find(card(cards, modeKey), cards.getString(nameRes));
    }

    /** The broadcasts sent so far with this action. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }
}
