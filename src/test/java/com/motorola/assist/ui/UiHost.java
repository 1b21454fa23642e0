package com.motorola.assist.ui;

import android.app.Activity;
import android.app.Fragment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.hanashi.R;

import java.util.ArrayList;
import java.util.List;

/** The cards and settings screens as the tests of the cards, settings and notifications read them. */
public final class UiHost {

    public static final String[] MODE_KEYS = {"driving", "meeting", "sleep", "home", "work"};

    private UiHost() {
    }

    /** A new user's way in: the host's start, the opt-in, then the app started again (the cards). */
    public static Activity optInAndStart() {
        AppHost.install();
        User.optIn();
        return User.start();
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
        User.click(cards, card(cards, modeKey).findViewById(R.id.header_container));
    }

    /** Whether a card shows its actions. */
    public static boolean isOpen(Activity cards, String modeKey) {
        return card(cards, modeKey).findViewById(R.id.actions_container).getVisibility() == View.VISIBLE;
    }

    /** The tick box of an action on a card, found by the action's name. */
    public static CheckBox actionBox(Activity cards, String modeKey, int nameRes) {
        return (CheckBox) User.find(card(cards, modeKey), cards.getString(nameRes));
    }
}
