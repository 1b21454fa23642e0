/*
 * Tests the permission screen from two entry points: the driving card's talk-to-me box and the
 * home card's set-location action. Each test denies permissions first, triggers the action, and
 * reads the rationale dialog's list through rows(). It then accepts the rationale and answers the
 * system request with User.answerPermissions. dialog() returns whichever dialog was shown last, so
 * each call must come after the step that shows the dialog wanted. The talk-to-me action's engine
 * status is read before and after the grant: 1 while permissions are missing, 2 after a successful
 * turn-on.
 */
package com.motorola.assist.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.ui.UiHost;
import com.motorola.assist.ui.screens.LocationPickerActivity;
import com.motorola.hanashi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The permission screen, where talk-to-me is turned on or a place is picked. */
@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerActivityTest {
    /**
     * Action key whose engine status EngineRun.actionStatus reports.
     */
    private static final String TALK_TO_ME = "com.motorola.hanashi.talktome.driving";

    // Turning talk-to-me on without two of its permissions lists those two and leaves it off;
    // once the user allows them, turning it on again works.
    @Test
    public void talkToMeAsksForItsMissingPermissions() {
        Activity cards = UiHost.optInAndStart();
        // Only these two are denied, so the list must hold exactly microphone then contacts.
        User.deny(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
        User.locationOn();
        UiHost.tapHeader(cards, "driving");
        CheckBox talkToMe = UiHost.actionBox(cards, "driving", R.string.action_name_talktome_driving);

        Activity screen = User.click(cards, talkToMe);
        assertTrue(screen instanceof PermissionCheckerActivity);
        assertEquals(Arrays.asList(cards.getString(R.string.permission_microphone),
                cards.getString(R.string.permission_contacts)), rows());
        // Opening the screen leaves the box unticked and the engine status at 1.
        assertFalse(talkToMe.isChecked());
        assertEquals(1, EngineRun.actionStatus(TALK_TO_ME));

        // The rationale's positive button leads to the system request; granting both finishes the
        // screen.
        User.click(screen, dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        User.answerPermissions(screen, true);
        assertTrue(screen.isFinishing());
        // The box is looked up again and clicked; with both permissions granted, the status
        // becomes 2.
        User.click(cards, UiHost.actionBox(cards, "driving", R.string.action_name_talktome_driving));
        assertEquals(2, EngineRun.actionStatus(TALK_TO_ME));
    }

    // Picking home without location lists it and opens no picker; a denial leads to App info; once
    // the user allows location there, the picker opens.
    @Test
    public void pickingAPlaceAsksForLocationAndAppInfoFollowsADenial() {
        // Installing first, then setting location and the denial before opt-in, means the home
        // card meets a missing fine-location permission.
        AppHost.install();
        User.locationOn();
        User.deny(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity cards = User.click(User.optIn(), R.string.moto_login_no);
        User.openCard(cards, R.string.title_home);

        Activity screen = User.click(cards, R.string.set_home_location);
        assertTrue(screen instanceof PermissionCheckerActivity);
        assertEquals(Arrays.asList(cards.getString(R.string.permission_location)), rows());

        User.click(screen, dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // A denial replaces the rationale with a dialog whose positive button reads app_info.
        User.answerPermissions(screen, false);
        Button appInfo = dialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(cards.getString(R.string.app_info), appInfo.getText().toString());
        appInfo.performClick();
        AppHost.settle();
        // That button starts the app-details settings screen for this package, with a package:
        // URI, and finishes the permission screen.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + cards.getPackageName(), settings.getDataString());
        assertTrue(screen.isFinishing());

        // Granting on the app's shadow makes the same tap skip the permission screen and open the
        // picker.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(User.click(cards, R.string.set_home_location) instanceof LocationPickerActivity);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The permissions that the screen's dialog lists, top to bottom. */
    private static List<String> rows() {
        // Each adapter item is cast to String, so any other item type throws ClassCastException;
        // an empty adapter yields an empty list.
        ListAdapter adapter = ((ListView) dialog().findViewById(R.id.permissions_rational_list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }
}
