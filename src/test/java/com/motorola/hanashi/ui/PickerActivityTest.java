/*
 * Tests talk-to-me's settings screen opened from the driving card, and whether the flows on a
 * drive follow what was saved. It covers the defaults, editing the quick reply through its dialog,
 * and unticking messages and calls. setUp installs the app and keeps the cards screen, which
 * back() must return to; checked reads any CompoundButton, so check boxes and radio buttons share
 * it.
 */
package com.motorola.hanashi.ui;

import static com.motorola.assist.AppHost.app;
import static com.motorola.hanashi.ui.TalkToMeHost.ALICE;
import static com.motorola.hanashi.ui.TalkToMeHost.TALK_TO_ME;
import static com.motorola.hanashi.ui.TalkToMeHost.back;
import static com.motorola.hanashi.ui.TalkToMeHost.callState;
import static com.motorola.hanashi.ui.TalkToMeHost.click;
import static com.motorola.hanashi.ui.TalkToMeHost.drive;
import static com.motorola.hanashi.ui.TalkToMeHost.flows;
import static com.motorola.hanashi.ui.TalkToMeHost.install;
import static com.motorola.hanashi.ui.TalkToMeHost.lastSentSms;
import static com.motorola.hanashi.ui.TalkToMeHost.lastSpoken;
import static com.motorola.hanashi.ui.TalkToMeHost.openDrivingCard;
import static com.motorola.hanashi.ui.TalkToMeHost.openSettings;
import static com.motorola.hanashi.ui.TalkToMeHost.receiveSms;
import static com.motorola.hanashi.ui.TalkToMeHost.run;
import static com.motorola.hanashi.ui.TalkToMeHost.say;
import static com.motorola.hanashi.ui.TalkToMeHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.motorola.assist.engine.EngineRun;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Talk-to-me's settings, opened from the driving card, are kept and the flows follow them. */
@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    private static final String QUICK_REPLY = "Driving, I'll call you back";

    private Activity mCards;

    @Before
    public void setUp() {
        install();
        mCards = openDrivingCard();
    }

    @Test
    public void theEditedQuickReplyIsKeptAndSent() {
        Activity settings = openSettings(mCards);
        // By default, messages and calls are ticked and the custom reply is chosen.
        assertTrue(settings instanceof PickerActivity);
        assertTrue(checked(settings, R.id.cb_sms));
        assertTrue(checked(settings, R.id.cb_calls));
        assertTrue(checked(settings, R.id.radio_custom));

        // Choosing quick reply and then edit opens a dialog, and the text set in its typed_text
        // field is saved by the positive button.
        click(settings, app().getString(R.string.hanashi_picker_quick_reply));
        click(settings, app().getString(R.string.hanashi_picker_edit_quick_reply));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.typed_text)).setText(QUICK_REPLY);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // run() lets the save finish before going back.
        run();
        // Going back returns the cards screen kept in setUp.
        assertEquals(mCards, back(settings));

        // On reopening, the quick reply radio has replaced custom and the edited text is on
        // screen.
        settings = openSettings(mCards);
        assertTrue(checked(settings, R.id.radio_quick_reply));
        assertFalse(checked(settings, R.id.radio_custom));
        assertTrue(shown(settings).contains(QUICK_REPLY));
        back(settings);

        // Leaving the settings has turned talk-to-me on; the drive starts it.
        drive("InVehicle");
        // With quick reply chosen, "send text" after the message is read sends the saved text to
        // ALICE without a dictation step.
        receiveSms(ALICE, "Running late");
        say("read it");
        assertEquals(app().getString(R.string.prompt_incoming_sms_send_text, "Alice"), lastSpoken());
        say("send text");
        assertEquals(ALICE + ": " + QUICK_REPLY, lastSentSms());
    }

    @Test
    public void untickedMessagesAndCallsAreLeftAlone() {
        Activity settings = openSettings(mCards);
        // After both options are unticked, do-not-reply is the selected radio.
        click(settings, app().getString(R.string.hanashi_picker_read_sms));
        click(settings, app().getString(R.string.hanashi_picker_missed_calls));
        assertTrue(checked(settings, R.id.radio_do_not_reply));
        back(settings);
        // The drive still starts the action, whose status must read 5.
        drive("InVehicle");
        assertEquals(5, EngineRun.actionStatus(TALK_TO_ME));

        receiveSms(ALICE, "Running late");
        callState(TelephonyManager.CALL_STATE_RINGING, ALICE);

        // Neither the message nor the ringing call opens a flow.
        assertTrue(flows().isEmpty());
    }

    private static boolean checked(Activity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }
}
