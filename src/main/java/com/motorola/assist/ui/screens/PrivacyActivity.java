/*
 * Shows the privacy text and lets a user withdraw by unchecking a box. Unchecking opens a consent
 * dialog. Confirming switches off the device ID receivers and preferences, broadcasts the opt-out,
 * resets settings and restarts at IntroActivity with the task finished. Declining or cancelling
 * re-checks the box. The static mDialogDisplayed flag records that the dialog was open, so onStop
 * can dismiss the live dialog and onResume can rebuild it.
 */
package com.motorola.assist.ui.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import com.motorola.assist.motodevice.MotoDeviceId;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.hanashi.R;

public class PrivacyActivity extends Activity {

    /**
     * Boolean extra that defaults to true. OptInActivity passes false to show the policy without
     * the opt-out control.
     */
    public static final String EXTRA_SHOW_PRIVACY_BOX = "show_privacy_box";
    private static final String ACTION_MOTO_PRIVACY = "com.motorola.intent.action.MOTOROLA_FULL_PRIVACY_POLICY";
    private static final String TAG = "PrivacyActivity";
    /**
     * Static, so one value is shared by every instance and survives a recreated activity. It is
     * set when the dialog is shown and cleared only by the yes, no or cancel handlers.
     */
    private static boolean mDialogDisplayed = false;
    private CheckBox mOptOutCheckBox;
    /**
     * Kept so onStop can dismiss the dialog before the window goes away. It is null whenever no
     * dialog is held.
     */
    private AlertDialog mAlertDialog;
    View mRoot;
    Animation mAnim;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        TextView privacyText = (TextView)findViewById(R.id.privacy_desc);
        mOptOutCheckBox = (CheckBox) findViewById(R.id.privacy_checkbox);
        mRoot = findViewById(R.id.root);
        mAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);

        if (ModeHelper.isDriveSupported(this)) {
            privacyText.setText(R.string.privacy_with_driving);
        } else {
            privacyText.setText(R.string.privacy_without_driving);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra counts as true, so the box shows unless a caller explicitly passes
            // false.
            boolean showCheckBox = intent.getBooleanExtra(EXTRA_SHOW_PRIVACY_BOX, true);
            if (!showCheckBox) {
                mOptOutCheckBox.setVisibility(View.GONE);
            }
        }

        AnalyticsHelper.logUIEvent(this, "PrivacyActivity");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mRoot != null) {
            mRoot.startAnimation(mAnim);
        }

        // Show the consent dialog again if it was open when the activity was stopped.
        if (mDialogDisplayed) {
            displayConsentDialog();
        }
    }

    @Override
    public void onStop() {
        if (mAlertDialog != null) {
            // Dismissing here leaves mDialogDisplayed set, which is what makes onResume show the
            // dialog again.
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            // Up in the action bar just finishes, returning to whichever screen opened this one.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public void onClickMotoPrivacy(View v) {
        // Implicit intent with a custom action, so the activity that handles it depends on what is
        // installed.
        AndroidUtils.startActivity(this, new Intent(ACTION_MOTO_PRIVACY));
    }

    public void onClickCheckBox(View v) {
        // If checkbox is unchecked then display the opt-out dialog
        if (!mOptOutCheckBox.isChecked()) {
            displayConsentDialog();
        }
    }

    private void displayConsentDialog() {

        // Drops any earlier dialog first, so a resume while one is still up does not stack two.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.optout_dialog_title))
               .setMessage(getResources().getString(R.string.optout_dialog_desc))
               .setPositiveButton(getResources().getString(R.string.dialog_positive_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                turnOffAssist();
                                dialog.dismiss();
                                AnalyticsHelper.logOptInEvent(PrivacyActivity.this, false);
                            }
                        })
               .setNegativeButton(getResources().getString(R.string.dialog_negative_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    doNotTurnOffAssist();
                                    dialog.dismiss();
                                }
                            })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or an outside touch cancels the dialog, and that counts as no: the box
                    // is re-checked.
                    public void onCancel(DialogInterface dialog) {
                        doNotTurnOffAssist();
                        dialog.dismiss();
                    }
               });

        mAlertDialog = builder.create();
        mAlertDialog.setCancelable(true);
        mAlertDialog.show();
        // Set after show, so a stop and resume at any point before an answer rebuilds the same
        // dialog.
        mDialogDisplayed = true;
    }

    private void turnOffAssist() {
        mOptOutCheckBox.setChecked(false);
        mDialogDisplayed = false;

        // Order: all three device ID settings are switched off, then the opt-out is broadcast,
        // then settings are reset, and only then does the screen leave.
        MotoDeviceId.updateMotoDeviceReceivers(getApplicationContext(), false);
        MotoDeviceId.updateLearnPreference(getApplicationContext(), false);
        MotoDeviceId.updateMotoUidPreference(getApplicationContext(), false);

        ModeHelper.sendOptInChangedIntent(getApplicationContext(), false);
        ModeHelper.resetSettings(this);
        displayIntroScreen();
    }

    private void doNotTurnOffAssist() {
        mOptOutCheckBox.setChecked(true);
        mDialogDisplayed = false;
    }

    private void displayIntroScreen() {
        AndroidUtils.startActivity(this, new Intent(this, IntroActivity.class));
        // finishAffinity also closes the activities below this one in the task with the same
        // affinity. Back from the intro therefore cannot return to screens of the opted-in
        // session.
        finishAffinity();
    }
}
