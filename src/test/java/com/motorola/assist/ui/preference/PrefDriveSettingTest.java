/*
 * The drive settings screen is opened after opt-in, with location on and the driving talk-to-me
 * action enabled, and its car device list is checked against devices added to the context engine
 * provider. Removing a device goes through a confirm dialog and restarts the screen, so the later
 * checks move to the new Activity that the click returns. The Bluetooth opt-in is clicked by its
 * label text and read back from Prefs.
 */
package com.motorola.assist.ui.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.ui.UiHost;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drive settings, with the car Bluetooth devices the context engine knows. */
@RunWith(RobolectricTestRunner.class)
public class PrefDriveSettingTest {

    private Activity cards;

    @Before
    public void setUp() {
        cards = UiHost.optInAndStart();
        User.locationOn();
        EngineRun.enable("com.motorola.hanashi.talktome.driving");
    }

    // The devices the engine took for a car are listed; removing one, once confirmed, tells the
    // engine and the list no longer shows it.
    @Test
    public void carDevicesAreListedAndRemoved() {
        // The device is added before the screen launches, so the list is expected to show exactly
        // one row, labelled with the device name.
        ContextEngineProvider.get(cards).addDrivingDevice("00:11:22:33:44:55", "My Car");
        Activity screen = AppHost.launch(PrefDriveSetting.class, new Intent(cards, PrefDriveSetting.class));
        ListView list = screen.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("My Car", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // The remove button opens a confirm dialog, taken as the latest alert dialog.
        User.click(screen, list.getChildAt(0).findViewById(R.id.remove_button));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Activity reloaded = User.click(screen, confirm.getButton(AlertDialog.BUTTON_POSITIVE));

        // Confirming finishes this screen and starts a different PrefDriveSetting instance.
        assertTrue(screen.isFinishing());
        assertTrue(reloaded instanceof PrefDriveSetting && reloaded != screen);
        ListView after = reloaded.findViewById(R.id.list);
        // The reloaded list may have no adapter at all or an empty one; either case means no
        // devices are left.
        assertTrue(after.getAdapter() == null || after.getAdapter().getCount() == 0);
    }

    // The car Bluetooth opt-in is stored and changes what the empty list says.
    @Test
    public void bluetoothOptInIsStored() {
        Activity screen = AppHost.launch(PrefDriveSetting.class, new Intent(cards, PrefDriveSetting.class));
        TextView empty = screen.findViewById(R.id.empty_view_text);
        assertEquals(cards.getString(R.string.bt_association_no_devices), empty.getText().toString());

        // Clicking the opt-in text turns it off, and the empty-list text switches to the opted-out
        // wording.
        User.click(screen, R.string.bt_opt_in_text);

        // The fallback true would only be returned for a missing key, so reading false proves the
        // value was stored.
        assertFalse(Prefs.getPreferences(cards).getBoolean(cards.getString(R.string.KEY_BT_OPT_IN), true));
        assertEquals(cards.getString(R.string.bt_association_no_devices_opted_out), empty.getText().toString());
    }
}
