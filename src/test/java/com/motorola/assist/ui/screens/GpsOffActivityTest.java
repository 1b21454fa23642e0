/*
 * Robolectric tests that drive the GPS-off screen from the driving card and read the answer it
 * sends back. Before each test, setUp opts in, starts the cards screen and taps the driving
 * header. Each test then opens the screen through open(), presses one of its buttons, and takes
 * the screen through pause, stop and destroy, settling the host in between. After that it reads
 * the newest ACTION_GPS_OFF_FINISHED broadcast. cardListeners counts registered receivers for that
 * action, which checks one listener while the screen is open and none once it is gone.
 */
package com.motorola.assist.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.ui.UiHost;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

/** The GPS-off screen a driving card opens, its consent dialog, and the answer to the card. */
@RunWith(RobolectricTestRunner.class)
public class GpsOffActivityTest {

    /**
     * The cards screen started in setUp; open() and both tests look up controls under it.
     */
    private Activity cards;

    @Before
    public void setUp() {
        cards = UiHost.optInAndStart();
        UiHost.tapHeader(cards, "driving");
    }

    // Agreeing in the consent dialog closes the screen, clears the GPS-off alert and answers the
    // card, which stops listening.
    @Test
    public void agreeingAnswersTheCard() {
        // setPackage limits the broadcast to the app's own package; the alert under 300 must
        // appear before the screen opens, so its removal can be checked at the end.
        cards.sendBroadcast(new Intent("com.motorola.assist.ACTION.DISPLAY_GPS_OFF").setPackage(cards.getPackageName()));
        AppHost.settle();
        assertNotNull(AppHost.notification(300));
        // Opening through the talk-to-me action box is what makes the answer carry 100 as its
        // target button.
        ActivityController<GpsOffActivity> screen = open(UiHost.actionBox(cards, "driving", R.string.action_name_talktome_driving));
        assertEquals(1, cardListeners());
        assertNotNull(User.find(screen.get().getWindow().getDecorView(),
                cards.getString(R.string.location_service_off_summary_driving)));

        User.click(screen.get(), R.string.location_button_turn_on);
        // The latest alert dialog is the consent dialog that the turn-on button just showed.
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cards.getString(R.string.location_gps_consent_summary), shadowOf(consent).getMessage().toString());
        User.click(screen.get(), consent.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(screen.get().isFinishing());
        // Destroy and settle before reading broadcasts, so that the answer and the receiver
        // removal have run.
        screen.pause().stop().destroy();
        AppHost.settle();

        Intent answer = last(AppHost.broadcasts(GpsOffActivity.ACTION_GPS_OFF_FINISHED));
        // A default of false means a missing extra fails the check instead of passing it.
        assertTrue(answer.getBooleanExtra(GpsOffActivity.EXTRA_AGREED_TO_GPS, false));
        // A default of 0 lets neither expected target, 100 or 200, match a missing extra.
        assertEquals(100, answer.getIntExtra(GpsOffActivity.EXTRA_TARGET_BUTTON, 0));
        assertNull(AppHost.notification(300));
        assertEquals(0, cardListeners());
    }

    // "Not now" closes the screen with a refusal, naming the config button that opened it.
    @Test
    public void notNowAnswersARefusal() {
        // Two parents up from the action box is the row that holds it; its config button opens the
        // screen with 200 as the target.
        View row = (View) UiHost.actionBox(cards, "driving", R.string.action_name_talktome_driving).getParent().getParent();
        ActivityController<GpsOffActivity> screen = open(row.findViewById(R.id.config_button));

        User.click(screen.get(), R.string.location_button_not_now);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        AppHost.settle();

        Intent answer = last(AppHost.broadcasts(GpsOffActivity.ACTION_GPS_OFF_FINISHED));
        // A default of true means only an extra that is present and false passes.
        assertFalse(answer.getBooleanExtra(GpsOffActivity.EXTRA_AGREED_TO_GPS, true));
        assertEquals(200, answer.getIntExtra(GpsOffActivity.EXTRA_TARGET_BUTTON, 0));
        assertEquals(0, cardListeners());
    }

    /** Taps a view of the card, and brings up the GPS-off screen it opens as the platform would. */
    private ActivityController<GpsOffActivity> open(View view) {
        view.performClick();
        // Advances the clock 100 so the started activity is recorded before opened() picks it up.
        AppHost.passTime(100);
        return AppHost.opened(cards, GpsOffActivity.class);
    }

    /** Receivers waiting for the GPS-off screen's answer. */
    private int cardListeners() {
        int count = 0;
        // Only filters naming ACTION_GPS_OFF_FINISHED count; receivers for other actions are
        // ignored.
        for (ShadowApplication.Wrapper wrapper : shadowOf(AppHost.app()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(GpsOffActivity.ACTION_GPS_OFF_FINISHED)) {
                count++;
            }
        }
        return count;
    }

    private static Intent last(List<Intent> intents) {
        // An empty list throws IndexOutOfBoundsException, so a missing answer fails the test.
        return intents.get(intents.size() - 1);
    }
}
