/*
 * Tests the device-id screen that a new user reaches after the intro and the opt-in. Each test
 * starts from AppHost.install, sets any account first, and then opens the screen through
 * User.optIn, so the screen finds the account when it starts. Yes, the links and the OK buttons
 * are pressed on the views. The tests then check the intents that were started, the engine's
 * location subscriptions and request broadcasts, the stored learn preference, and which screen or
 * dialog shows next.
 */
package com.motorola.assist.motodevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.ui.screens.CardsActivity;
import com.motorola.ccc.sso.MotorolaAccountProvider;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** The device-id screen for location learning, its help dialog and the account-removed dialog. */
@RunWith(RobolectricTestRunner.class)
public class MotoDeviceIdTest {
    /**
     * EMAIL is the name the screen must show. UID goes into the learning config
     * "Geofence=Personalize;uid=" + UID + ";Version=1.0", which here gives "uid=uid-4711".
     */
    private static final String EMAIL = "ana@example.com";
    private static final String UID = "uid-4711";

    /**
     * Prefix of the engine request's extra names; adding "EVENT" or "CONFIG" gives the full key
     * read from the broadcast.
     */
    private static final String EXTRA = "com.motorola.context.engine.intent.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, so each test starts from a freshly installed app with no account
        // and learning off.
        AppHost.install();
    }

    // With an account, the screen shows it and Yes opts in to location learning: the engine gets
    // the subscription with the account's id, and the cards show.
    @Test
    public void yesWithAccountOptsInToLearning() {
        // The sign-in comes before the screen opens, so the screen shows the account layout and
        // the address from its first draw.
        MotorolaAccountProvider.get(app).signIn(EMAIL, UID);
        Activity deviceId = deviceIdScreen();

        assertEquals(View.VISIBLE, deviceId.findViewById(R.id.moto_change_account_layout).getVisibility());
        assertEquals(EMAIL, ((TextView) deviceId.findViewById(R.id.current_moto_id)).getText().toString());
        // User.click returns the activity that shows after the tap, which must be the cards and no
        // longer the device-id screen.
        Activity shown = User.click(deviceId, deviceId.findViewById(R.id.moto_cmd_yes));

        assertTrue(shown instanceof CardsActivity);
        // The engine's location subscriptions must hold the config built from UID, so the opt-in
        // passed on the account's id.
        assertTrue(ContextEngineProvider.get(app).getSubscribedConfigs(ContextEngineProvider.PUBLISHER_LOCATION)
                .contains("Geofence=Personalize;uid=" + UID + ";Version=1.0"));
        assertTrue(MotoDeviceId.getLearnPreference(app));
    }

    // With no account, the screen offers to add one and Yes stays off.
    @Test
    public void withoutAccountOffersToAddOne() {
        Activity deviceId = deviceIdScreen();

        // With no account there is nothing to link, so Yes is disabled rather than failing later.
        assertFalse(deviceId.findViewById(R.id.moto_cmd_yes).isEnabled());
        deviceId.findViewById(R.id.moto_no_account).performClick();

        // The click starts the add-account screen, limited to the single account type that the
        // screen asks for.
        Intent add = shadowOf(deviceId).getNextStartedActivity();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, add.getAction());
        assertEquals(Arrays.asList("com.google"), Arrays.asList(add.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES)));
        // noneMatch also holds on an empty set, so this passes whether or not the engine has other
        // location subscriptions.
        assertTrue(ContextEngineProvider.get(app).getSubscribedConfigs(ContextEngineProvider.PUBLISHER_LOCATION)
                .stream().noneMatch(config -> config.startsWith("Geofence=Personalize")));
    }

    // Cancelling the account link leaves learning off and the screen open.
    @Test
    public void cancelledAccountLinkDoesNotOptIn() {
        // Here the account is only in the platform's account manager and is not signed in with the
        // account provider, so Yes starts a linking activity for a result instead of opting in.
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        Activity deviceId = deviceIdScreen();
        deviceId.findViewById(R.id.moto_cmd_yes).performClick();
        Intent link = shadowOf(deviceId).getNextStartedActivityForResult().intent;

        // Hands the screen a cancelled result with no data, as if the linking activity had
        // returned; settle lets the app handle it before the checks.
        shadowOf(deviceId).receiveResult(link, Activity.RESULT_CANCELED, null);
        AppHost.settle();

        assertFalse(MotoDeviceId.getLearnPreference(app));
        assertFalse(deviceId.isFinishing());
    }

    // The "Learn more" link shows the help dialog, and OK closes it.
    @Test
    public void learnMoreShowsHelpDialog() {
        Activity deviceId = deviceIdScreen();
        TextView data = deviceId.findViewById(R.id.moto_login_data);
        Spanned text = (Spanned) data.getText();
        // Takes the first clickable span in the text and checks that the text under it, trimmed of
        // spaces, is the "Learn more" string.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(app.getString(R.string.moto_login_learn_more),
                text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().trim());

        // Calls the span's click directly, as a tap on the link would, then settles so the dialog
        // is shown before it is looked up.
        link.onClick(data);
        AppHost.settle();

        // getLatestDialog returns the dialog shown most recently, which is the help dialog opened
        // by the link.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertTrue(AppHost.visibleTexts(help.getWindow().getDecorView())
                .contains(app.getString(R.string.moto_login_dialog_text)));
        help.findViewById(R.id.motodevice_cmd_ok).performClick();
        AppHost.settle();
        assertFalse(help.isShowing());
    }

    // When the account is removed after the opt-in, learning ends and the next cards screen shows
    // the account-removed dialog, once.
    @Test
    public void removedAccountShowsDialogOnce() {
        MotorolaAccountProvider.get(app).signIn(EMAIL, UID);
        Activity deviceId = deviceIdScreen();
        // Opts in as in the first test, so there is a subscription that the account removal must
        // cancel.
        User.click(deviceId, deviceId.findViewById(R.id.moto_cmd_yes));

        // Removes the account after the opt-in; settle lets the app react before the learn
        // preference and broadcasts are read.
        MotorolaAccountProvider.get(app).remove();
        AppHost.settle();

        assertFalse(MotoDeviceId.getLearnPreference(app));
        // The last request broadcast must be the opt-out: a subscribe_cancel for the same config
        // that the opt-in subscribed.
        List<Intent> requests = AppHost.broadcasts("com.motorola.context.engine.REQUEST");
        Intent optOut = requests.get(requests.size() - 1);
        assertEquals("subscribe_cancel", optOut.getStringExtra(EXTRA + "EVENT"));
        assertEquals("Geofence=Personalize;uid=" + UID + ";Version=1.0", optOut.getStringExtra(EXTRA + "CONFIG"));
        // The first start after the removal shows the dialog activity instead of the cards.
        Activity shown = User.start();
        assertTrue(shown instanceof MotoDeviceDialogActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView())
                .contains(app.getString(R.string.moto_login_dialog_text)));
        // OK on the dialog both closes it and finishes its activity.
        dialog.findViewById(R.id.motodevice_cmd_ok).performClick();
        AppHost.settle();
        assertTrue(shown.isFinishing());

        // A second start goes straight to the cards, which shows the dialog appears only once.
        assertTrue(User.start() instanceof CardsActivity);
    }

    /** A new user's start up to the device-id screen: intro, then Yes on the opt-in. */
    private Activity deviceIdScreen() {
        // User.optIn returns whatever screen follows Yes on the opt-in; the assert stops the test
        // here if that is not the device-id screen.
        Activity deviceId = User.optIn();
        assertTrue(deviceId instanceof MotoDeviceIdActivity);
        return deviceId;
    }
}
