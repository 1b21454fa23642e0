package com.motorola.assist.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.provider.Settings;
import android.widget.CheckBox;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.motodevice.MotoDeviceIdActivity;
import com.motorola.assist.ui.preference.PrefWhatsNew;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Start and onboarding, from the launcher as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private static final String OPT_IN_CHANGED = "com.motorola.assist.intent.action.APP_OPT_IN_CHANGED";
    private static final String OPT_IN_STATE = "com.motorola.assist.intent.extra.OPT_IN_STATE";

    @Before
    public void setUp() {
        AppHost.install();
    }

    // A fresh install opens the intro.
    @Test
    public void freshInstallOpensIntro() {
        assertTrue(User.start() instanceof IntroActivity);
    }

    // Once opted in, the cards screen gets the launch's extras and type; the what's-new flag
    // alone does not open What's new, since no device config allows it by default.
    @Test
    public void optedInStartOpensCardsWithExtrasAndType() {
        Prefs.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(OptInActivity.KEY_SHOW_WELCOME, false).commit();
        PrefWhatsNew.setDisplayScreen(RuntimeEnvironment.getApplication(), true);
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setType("suggestion/meeting").putExtra("id", 201);

        Activity shown = AppHost.launch(MainActivity.class, fromNotification);

        assertTrue(shown instanceof CardsActivity);
        assertEquals("suggestion/meeting", shown.getIntent().getType());
        assertEquals(201, shown.getIntent().getIntExtra("id", 0));
    }

    // A required feature the device lacks shows the incompatible dialog, which leads to the
    // app's details; dismissing it closes the app.
    @Test
    public void missingRequiredFeatureShowsIncompatibleDialog() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        FeatureInfo feature = new FeatureInfo();
        feature.name = "android.hardware.telephony";
        feature.flags = FeatureInfo.FLAG_REQUIRED;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).reqFeatures = new FeatureInfo[] {feature};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.hardware.telephony", false);

        Activity shown = User.start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        assertTrue(shown instanceof MainActivity);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent details = shadowOf(shown).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + pkg, details.getDataString());
        dialog.dismiss();
        AppHost.settle();
        assertTrue(shown.isFinishing());
    }

    // The intro describes the modes, home among them with the engine's location support, and
    // Next opens the opt-in.
    @Test
    public void introDescribesModesAndNextOpensOptIn() {
        Activity intro = User.start();

        assertTrue(Screens.shown(intro, R.id.intro_driving_desc));
        assertTrue(Screens.shown(intro, R.id.intro_meeting_desc));
        assertTrue(Screens.shown(intro, R.id.intro_home_desc));
        assertTrue(User.click(intro, R.string.intro_next) instanceof OptInActivity);
    }

    // Without drive support: the intro drops the drive row, the opt-in and privacy
    // texts leave driving out, and What's new leaves the drive item out.
    @Test
    public void withoutDriveSupportDrivingIsLeftOut() {
        Screens.setDriveSupported(false);

        Activity intro = User.start();
        assertFalse(Screens.shown(intro, R.id.intro_driving_icon));
        assertFalse(Screens.shown(intro, R.id.intro_driving_desc));
        Activity optIn = User.click(intro, R.string.intro_next);
        assertTrue(AppHost.visibleTexts(optIn.findViewById(R.id.root))
                .contains(optIn.getString(R.string.optin_desc_without_driving)));
        Activity privacy = User.click(optIn, R.string.optin_privacy_link);
        assertTrue(AppHost.visibleTexts(privacy.findViewById(R.id.root))
                .contains(privacy.getString(R.string.privacy_without_driving)));
        Activity whatsNew = AppHost.launch(WhatsNewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WhatsNewActivity.class));
        assertFalse(Screens.shown(whatsNew, R.id.new3_title));
        assertFalse(Screens.shown(whatsNew, R.id.new4_title));
    }

    // Yes stores the choice and tells the engine; with the engine's location support it opens
    // the device-id screen for location learning; the next start goes to the cards.
    @Test
    public void yesOptsInAndOpensDeviceIdScreen() {
        Activity optIn = User.click(User.start(), R.string.intro_next);

        Activity shown = User.click(optIn, R.string.optin_yes);

        assertTrue(shown instanceof MotoDeviceIdActivity);
        List<Intent> sent = AppHost.broadcasts(OPT_IN_CHANGED);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getBooleanExtra(OPT_IN_STATE, false));
        assertTrue(User.start() instanceof CardsActivity);
    }

    // No opts out and closes; the next start shows the intro again.
    @Test
    public void noOptsOutAndNextStartShowsIntro() {
        Activity optIn = User.click(User.start(), R.string.intro_next);

        User.click(optIn, R.string.optin_no);

        assertTrue(optIn.isFinishing());
        List<Intent> sent = AppHost.broadcasts(OPT_IN_CHANGED);
        assertEquals(1, sent.size());
        assertFalse(sent.get(0).getBooleanExtra(OPT_IN_STATE, true));
        assertTrue(User.start() instanceof IntroActivity);
    }

    // The privacy link opens Privacy with its text and no opt-out box.
    @Test
    public void privacyLinkOpensPrivacyWithoutBox() {
        Activity optIn = User.click(User.start(), R.string.intro_next);

        Activity privacy = User.click(optIn, R.string.optin_privacy_link);

        assertTrue(privacy instanceof PrivacyActivity);
        assertTrue(AppHost.visibleTexts(privacy.findViewById(R.id.root))
                .contains(privacy.getString(R.string.privacy_with_driving)));
        assertFalse(Screens.shown(privacy, R.id.privacy_checkbox));
    }

    // Privacy as Settings opens it; unticking and confirming opts out, resets the settings
    // and returns to the intro.
    @Test
    public void untickingAndConfirmingOptsOut() {
        User.optIn();
        Activity privacy = AppHost.launch(PrivacyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class));

        User.click(privacy, R.string.privacy_checkbox_text);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();

        assertTrue(AppHost.follow(privacy) instanceof IntroActivity);
        List<Intent> sent = AppHost.broadcasts(OPT_IN_CHANGED);
        assertFalse(sent.get(sent.size() - 1).getBooleanExtra(OPT_IN_STATE, true));
        assertTrue(Prefs.getPreferences(privacy).getBoolean(OptInActivity.KEY_SHOW_WELCOME, false));
        assertTrue(User.start() instanceof IntroActivity);
    }

    // Declining the confirmation ticks the box again and keeps Assist on.
    @Test
    public void decliningTheConfirmationKeepsAssistOn() {
        User.optIn();
        Activity privacy = AppHost.launch(PrivacyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class));

        User.click(privacy, R.string.privacy_checkbox_text);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();

        assertTrue(((CheckBox) privacy.findViewById(R.id.privacy_checkbox)).isChecked());
        assertFalse(privacy.isFinishing());
        assertEquals(1, AppHost.broadcasts(OPT_IN_CHANGED).size());
        assertTrue(User.start() instanceof CardsActivity);
    }

    // What's new, opened as its notification opens it (an explicit intent; the alert's tap goes
    // through MainActivity, which no device config routes here), shows the items the device
    // supports; "Got it" opens the device-id screen while location learning is off.
    @Test
    public void whatsNewShowsSupportedItemsAndGotItOpensDeviceIdScreen() {
        User.optIn();
        PrefWhatsNew.setDisplayScreen(RuntimeEnvironment.getApplication(), true);
        Activity whatsNew = AppHost.launch(WhatsNewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WhatsNewActivity.class));

        assertTrue(Screens.shown(whatsNew, R.id.new1_title));
        assertTrue(Screens.shown(whatsNew, R.id.new2_title));
        assertTrue(Screens.shown(whatsNew, R.id.new3_title));
        assertFalse(Screens.shown(whatsNew, R.id.new4_title));
        assertFalse(PrefWhatsNew.shouldDisplayWhatsNewScreen(whatsNew));
        assertTrue(User.click(whatsNew, R.string.whats_new_got_it) instanceof MotoDeviceIdActivity);
    }
}
