/*
 * Checks what the app does on MY_PACKAGE_REPLACED before and after the opt-in. With the user opted
 * in, an action row set back to status 0, the status rows have right after loading, must be
 * installed at 1 by the update. Without the opt-in the update installs nothing, and in both cases
 * the what's-new screen is flagged.
 */
package com.motorola.assist.external;

import static com.motorola.assist.engine.EngineRun.actionStatus;
import static com.motorola.assist.engine.EngineRun.modeStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.ui.preference.PrefWhatsNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After an update the app installs what the new version brings and flags what's new. */
@RunWith(RobolectricTestRunner.class)
public class PkgReplacedReceiverTest {
    private static final String LIGHT_PULSE = "com.motorola.assist.actions.lightpulse.sleep";

    @Test
    public void anUpdateInstallsTheNewActionsOfAnOptedInUserAndFlagsWhatsNew() {
        AppHost.install();
        User.optIn();
        // Sets the light pulse row back to 0, the status JsonDataLoaderTest shows for rows just
        // loaded.
        newActionFromTheUpdate();

        AppHost.deliver(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(1, actionStatus(LIGHT_PULSE));
        assertTrue(PrefWhatsNew.shouldDisplayWhatsNewScreen(AppHost.app()));
    }

    @Test
    public void beforeTheOptInAnUpdateInstallsNothing() {
        AppHost.install();
        AppHost.deliver(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Before the opt-in the row stays at 0 and the sleep mode stays at 0.
        assertEquals(0, actionStatus(LIGHT_PULSE));
        assertEquals(0, modeStatus("sleep"));
        assertTrue(PrefWhatsNew.shouldDisplayWhatsNewScreen(AppHost.app()));
    }

    /** The updated data file brought this action: its row is loaded, not installed yet. */
    private static void newActionFromTheUpdate() {
        ContentValues values = new ContentValues();
        values.put("status", 0);
        // The key=? selection limits the update to the one light pulse row.
        AppHost.app().getContentResolver().update(AssistContract.Action.CONTENT_URI, values, "key=?",
                new String[] { LIGHT_PULSE });
    }
}
