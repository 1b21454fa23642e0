package com.motorola.assist.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.actions.ActionRun;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.ui.UiHost;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The cards screen, from the launcher after opting in. */
@RunWith(RobolectricTestRunner.class)
public class CardsActivityTest {

    private Activity cards;

    @Before
    public void setUp() {
        cards = UiHost.optInAndStart();
    }

    // One card per installed mode (work has none), in status order: a mode enabled by ticking one
    // of its actions comes first on the next start.
    @Test
    public void oneCardPerInstalledModeInStatusOrder() {
        assertTrue(cards instanceof CardsActivity);
        assertEquals(Arrays.asList("driving", "meeting", "sleep", "home"), UiHost.shownCards(cards));

        // The sleep hours start later than now, so the tick enables sleep without starting it.
        ActionRun.sleepHours(60, 120);
        UiHost.tapHeader(cards, "sleep");
        User.click(cards, UiHost.actionBox(cards, "sleep", R.string.action_name_lightpulse_sleep));
        assertEquals(2, EngineRun.modeStatus("sleep"));

        assertEquals(Arrays.asList("sleep", "driving", "meeting", "home"), UiHost.shownCards(User.start()));
    }

    // While driving is active only its card shows, open, with "Show all" for the others; the menu
    // stops driving.
    @Test
    public void activeModeHidesOthersBehindShowAllAndMenuStopsIt() {
        User.locationOn();
        UiHost.tapHeader(cards, "driving");
        User.click(cards, UiHost.actionBox(cards, "driving", R.string.action_name_talktome_driving));
        AppHost.contextState(ContextEngineProvider.PUBLISHER_DRIVE, null, "InVehicle");
        assertEquals(5, EngineRun.modeStatus("driving"));

        Activity shown = User.start();
        assertEquals(Arrays.asList("driving"), UiHost.shownCards(shown));
        assertTrue(UiHost.isOpen(shown, "driving"));
        User.click(shown, R.string.show_all_cards);
        assertEquals(Arrays.asList("driving", "meeting", "sleep", "home"), UiHost.shownCards(shown));

        Menu menu = shadowOf(shown).getOptionsMenu();
        MenuItem stop = menu.findItem(R.id.menu_deactivate_activity_mode);
        assertTrue(stop.isVisible());
        assertEquals(shown.getString(R.string.mode_deactivate_driving), stop.getTitle().toString());
        assertFalse(menu.findItem(R.id.menu_deactivate_location_mode).isVisible());
        menu.performIdentifierAction(R.id.menu_deactivate_activity_mode, 0);
        AppHost.settle();
        assertEquals(4, EngineRun.modeStatus("driving"));
        assertEquals(shown.getString(R.string.mode_deactivate_message_driving), ShadowToast.getTextOfLatestToast());
    }

    // The menu's Settings opens the settings screen.
    @Test
    public void menuOpensSettings() {
        shadowOf(cards).getOptionsMenu().performIdentifierAction(R.id.menu_settings, 0);
        assertTrue(AppHost.follow(cards) instanceof SettingActivity);
    }

    // Opening a card shows its info dialog the first time only.
    @Test
    public void cardInfoDialogShowsOncePerMode() {
        UiHost.tapHeader(cards, "meeting");
        DialogFragment info = infoDialog(cards);
        assertNotNull(info);
        assertNotNull(User.find(info.getDialog().getWindow().getDecorView(), cards.getString(R.string.card_info_header_meeting)));
        User.click(cards, User.find(info.getDialog().getWindow().getDecorView(), cards.getString(R.string.card_info_done)));
        assertNull(infoDialog(cards));

        UiHost.tapHeader(cards, "meeting");
        assertFalse(UiHost.isOpen(cards, "meeting"));
        UiHost.tapHeader(cards, "meeting");
        assertTrue(UiHost.isOpen(cards, "meeting"));
        assertNull(infoDialog(cards));
    }

    // A suggestion's tap opens the cards with that mode's info; the GPS-off notification id opens
    // the GPS-off screen.
    @Test
    public void suggestionAndGpsOffOpenings() {
        Activity shown = AppHost.launch(MainActivity.class, new Intent(cards, MainActivity.class).setType("suggestion/sleep"));
        assertNotNull(User.find(infoDialog(shown).getDialog().getWindow().getDecorView(),
                cards.getString(R.string.card_info_header_sleeping)));

        shown = AppHost.launch(MainActivity.class, new Intent(cards, MainActivity.class).putExtra("id", 300));
        assertTrue(shown instanceof GpsOffActivity);
    }

    private static DialogFragment infoDialog(Activity cards) {
        DialogFragment dialog = (DialogFragment) cards.getFragmentManager().findFragmentByTag("CARD_INFO_DIALOG");
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null : dialog;
    }
}
