package com.motorola.assist.actions.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.actions.ActionRun;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.authentication.MotAuthenticationService;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Home unlock. Ticking it on the home card asks for a device lock first; then home's geofence
 * makes the authentication service trust the place while the phone is there.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockActionTest {
    private static final String UNLOCK = "com.motorola.assist.actions.unlock.home";

    @Before
    public void setUp() {
        AppHost.install();
        User.optIn();
        User.locationOn();
    }

    // With no lock, the tick opens the set-PIN screen; once the user has set a lock there,
    // the action is on; entering home trusts it through the authentication service (which is
    // handed the app's own screen), leaving home ends the trust.
    @Test
    public void lockSetFirstThenHomeIsTrustedWhileThere() {
        Activity cards = User.openCard(User.start(), R.string.title_home);
        ActionRun.tapAction(cards, CheckBox.class, UNLOCK);
        ActivityController<SetPinActivity> setPin = AppHost.opened(cards, SetPinActivity.class);
        assertEquals(1, EngineRun.actionStatus(UNLOCK));
        setPin.get().findViewById(R.id.set_pin_ok).performClick();
        assertEquals("android.app.action.SET_NEW_PASSWORD", shadowOf(setPin.get()).getNextStartedActivity().getAction());
        setPin.pause().stop();
        keyguard().setIsKeyguardSecure(true);
        setPin.restart();
        AppHost.settle();
        assertEquals(2, EngineRun.actionStatus(UNLOCK));

        MotAuthenticationService authentication = MotAuthenticationService.get();
        assertFalse(authentication.isInTrustedLocation());
        AppHost.contextState(ContextEngineProvider.PUBLISHER_LOCATION, ActionRun.CONFIG_HOME, "DWELL");
        assertEquals(5, EngineRun.modeStatus("home"));
        assertTrue(authentication.isInTrustedLocation());
        assertEquals(MainActivity.class.getName(), authentication.getAssistIntent().getComponent().getClassName());

        // Once the user has removed the lock, the home row in settings has no lock to check: the
        // check screen closes at once.
        keyguard().setIsKeyguardSecure(false);
        shadowOf(cards).clickMenuItem(R.id.menu_settings);
        Activity settings = AppHost.follow(cards);
        User.tapRow(settings, R.string.title_home);
        assertTrue(AppHost.opened(settings, ConfirmPinActivity.class).get().isFinishing());
        AppHost.contextState(ContextEngineProvider.PUBLISHER_LOCATION, ActionRun.CONFIG_HOME, "EXIT");
        assertFalse(authentication.isInTrustedLocation());
    }

    // With a lock, the tick asks the user to confirm it: a cancelled check leaves the action off,
    // a confirmed one turns it on. Without a lock, "not now" leaves it off.
    @Test
    public void existingLockIsConfirmedFirst() {
        Activity cards = User.openCard(User.start(), R.string.title_home);
        ActionRun.tapAction(cards, CheckBox.class, UNLOCK);
        AppHost.opened(cards, SetPinActivity.class).get().findViewById(R.id.set_pin_not_now).performClick();
        AppHost.settle();
        assertEquals(1, EngineRun.actionStatus(UNLOCK));

        keyguard().setIsKeyguardSecure(true);
        confirm(cards, Activity.RESULT_CANCELED);
        assertEquals(1, EngineRun.actionStatus(UNLOCK));
        confirm(cards, Activity.RESULT_OK);
        assertEquals(2, EngineRun.actionStatus(UNLOCK));
    }

    /** The user ticks the action and answers the system's lock check. */
    private static void confirm(Activity cards, int result) {
        ActionRun.tapAction(cards, CheckBox.class, UNLOCK);
        ActivityController<ConfirmPinActivity> confirmPin = AppHost.opened(cards, ConfirmPinActivity.class);
        Intent check = shadowOf(confirmPin.get()).getNextStartedActivityForResult().intent;
        assertEquals("android.app.action.VERIFY_CURRENT_LOCK", check.getAction());
        shadowOf(confirmPin.get()).receiveResult(check, result, null);
        AppHost.settle();
    }

    private static ShadowKeyguardManager keyguard() {
        return shadowOf((KeyguardManager) AppHost.app().getSystemService(Context.KEYGUARD_SERVICE));
    }
}
