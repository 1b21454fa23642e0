/*
 * Sends the car dock's ENABLE_TALK_TO_ME intent through AppHost.deliver and checks its effect
 * before and after the opt-in. Before the opt-in, a sender holding the permission gets
 * notification 4000, and CarDockNotificationReceiver is enabled. Tapping that notification opens
 * MainActivity, and declining the opt-in clears it; either way the receiver ends disabled. After
 * the opt-in, the same intent enables the driving talk-to-me action directly and posts nothing.
 */
package com.motorola.assist.cardock;

import static com.motorola.assist.engine.EngineRun.actionStatus;
import static com.motorola.assist.engine.EngineRun.modeStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.hanashi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The car dock's ENABLE_TALK_TO_ME enables the driving talk-to-me action once the user has
 * opted in, and before that posts the notification that leads to Assist.
 */
@RunWith(RobolectricTestRunner.class)
public class CarDockServiceTest {
    private static final String ENABLE_TALK_TO_ME = "com.motorola.contextaware.intent.action.ENABLE_TALK_TO_ME";
    private static final String PERMISSION = "com.motorola.contextaware.permission.ENABLE_TALK_TO_ME";
    private static final String TALK_TO_ME_DRIVING = "com.motorola.hanashi.talktome.driving";
    /**
     * Id under which the dock's notification is looked up through AppHost.notification.
     */
    private static final int CONFIGURE_NOTIFICATION = 4000;

    /**
     * Robolectric's shadow of this application grants the dock permission and records activities
     * started from the notification.
     */
    private final Application app = AppHost.app();

    @Test
    public void aDockBeforeTheOptInPostsTheNotificationThatOpensAssist() throws PendingIntent.CanceledException {
        AppHost.install();
        AppHost.deliver(new Intent(ENABLE_TALK_TO_ME));
        // The permission has not been granted yet, so this delivery must post nothing.
        assertNull("a sender without the permission is refused", notification());

        // The platform grants the dock app its permission.
        shadowOf(app).grantPermissions(PERMISSION);
        AppHost.deliver(new Intent(ENABLE_TALK_TO_ME));
        Notification shown = notification();
        assertNotNull(shown);
        // Before the opt-in the action stays at status 0, whether or not the notification is
        // posted.
        assertEquals(0, actionStatus(TALK_TO_ME_DRIVING));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, AppHost.componentState(CarDockNotificationReceiver.class));

        // Sending the content intent and settling opens MainActivity and switches the receiver
        // back off.
        shown.contentIntent.send();
        AppHost.settle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, AppHost.componentState(CarDockNotificationReceiver.class));
    }

    // Declining the opt-in clears the notification and opens nothing more.
    @Test
    public void anOptOutClearsTheNotificationAndOpensNothing() {
        AppHost.install();
        shadowOf(app).grantPermissions(PERMISSION);
        AppHost.deliver(new Intent(ENABLE_TALK_TO_ME));
        assertNotNull(notification());

        Activity optIn = User.click(User.start(), R.string.intro_next);
        // assertSame shows that the "no" click starts no new activity and leaves the user on the
        // opt-in screen.
        assertSame(optIn, User.click(optIn, R.string.optin_no));
        assertNull(notification());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, AppHost.componentState(CarDockNotificationReceiver.class));
    }

    @Test
    public void aDockAfterTheOptInEnablesDrivingTalkToMe() {
        AppHost.install();
        User.optIn();
        shadowOf(app).grantPermissions(PERMISSION);
        AppHost.deliver(new Intent(ENABLE_TALK_TO_ME));
        // After the opt-in, the action and driving mode both reach status 2, not the 5 the driving
        // mode reaches once driving starts.
        assertEquals(2, actionStatus(TALK_TO_ME_DRIVING));
        assertEquals(2, modeStatus("driving"));
        assertNull(notification());
    }

    private Notification notification() {
        return AppHost.notification(CONFIGURE_NOTIFICATION);
    }
}
