/*
 * Drives the meeting card's auto-reply config screen under Robolectric, in the order a user would
 * act. The host is installed, the user opts in, and a fresh launch reaches the cards screen. The
 * card's config button opens AutoSmsActionConfigActivity, and its edit dialog is worked through
 * the shadow dialog and toast records. The checks read the screen's view, the saved prefs and the
 * engine's action status.
 */
package com.motorola.assist.actions.autosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.actions.ActionRun;
import com.motorola.assist.engine.EngineRun;
import com.motorola.hanashi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The auto-reply text screen and its edit dialog, opened from the meeting card. */
@RunWith(RobolectricTestRunner.class)
public class AutoSmsActionConfigActivityTest {
    /**
     * The tag on the meeting card's config button, which tapAction looks up, and the key that
     * EngineRun reports this action's status under.
     */
    private static final String MEETING_AUTOSMS = "com.motorola.assist.actions.autosms.meeting";

    // The screen shows the default reply, and the dialog opens on all of it; it refuses a blank text, stops at 70
    // characters, and OK saves the text (line breaks as spaces) for the meeting's replies;
    // leaving the screen ticks the action.
    @Test
    public void editDialogSavesTheReply() {
        AppHost.install();
        User.optIn();
        // optIn ends on the onboarding screens, so a second launch from the launcher gives the
        // screen where openCard finds the meeting title.
        Activity cards = User.openCard(User.start(), R.string.title_meeting);
        ActionRun.tapAction(cards, ImageButton.class, MEETING_AUTOSMS);
        // The controller returned here is what the test later pauses and stops, so leaving the
        // screen happens on the test's cue.
        ActivityController<AutoSmsActionConfigActivity> screen =
                AppHost.opened(cards, AutoSmsActionConfigActivity.class);
        TextView shown = (TextView) screen.get().findViewById(R.id.auto_reply_msg);
        String reply = shown.getText().toString();
        // startsWith, not equals: the test pins only the leading meeting default text.
        assertTrue(reply.startsWith(screen.get().getString(R.string.autosms_message_meeting)));

        User.click(screen.get(), screen.get().getString(R.string.autosms_edit));
        // The latest dialog the shadow recorded is taken, so the edit click must be the last thing
        // to show one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText text = (EditText) dialog.findViewById(R.id.typed_text);
        assertEquals(reply, text.getText().toString());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        text.setText("   ");
        assertFalse(ok.isEnabled());
        // new char[80] starts as 80 '\0' chars, so replace gives 80 x's; the field keeps 70 and
        // shows the max_char_limit toast.
        text.setText(new String(new char[80]).replace('\0', 'x'));
        assertEquals(70, text.getText().length());
        assertEquals(screen.get().getString(R.string.max_char_limit), ShadowToast.getTextOfLatestToast());
        text.setText("Busy\nback at 3");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Settles the OK handler so the view and the prefs write are done before they are read.
        AppHost.settle();

        assertEquals("Busy back at 3", shown.getText().toString());
        assertEquals("Busy back at 3", AutoSmsActionPrefs.getCustomMessage(AppHost.app(), "meeting"));
        // Pausing and stopping is the leaving that the status check depends on, and settle lets it
        // reach the engine.
        screen.pause().stop();
        AppHost.settle();
        assertEquals(2, EngineRun.actionStatus(MEETING_AUTOSMS));
    }
}
