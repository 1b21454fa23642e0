/*
 * Settings screen for how incoming texts and calls are handled. Two checkboxes choose whether
 * texts are read and callers announced, and three radio buttons pick the reply option, stored as 0
 * for no reply, 1 for quick reply and 2 for custom reply. onResume reads the saved values from the
 * default SharedPreferences, shows them and attaches listeners. Every checkbox, radio or dialog
 * change writes the whole screen back through saveSettings, and onPause saves again. The quick
 * reply text is edited in a dialog capped at SMS_CHAR_LIMIT characters, whose OK button is
 * disabled while the text is blank.
 */
package com.motorola.hanashi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.hanashi.R;
import com.motorola.hanashi.util.AnalyticsHelper;

/**
 * Picker Activity where Drivemode is configured
 */
public class PickerActivity extends AbstractConfigActivity {

    /**
     * Used both as the dialog's input length cap and as the length at which the limit toast
     * appears.
     */
    private static final int SMS_CHAR_LIMIT = 70;

    private static final String EXTRA_KEY = "com.motorola.assist.intent.extra.ACTION_KEY";
    private static final String ACTION_KEY_HOME = "com.motorola.hanashi.talktome.home";

    /**
     * Substring searched for in Build.DEVICE to choose between the two auto-reply signatures.
     */
    private static final String DEVICE_X= "ghost";

    RadioButton mDoNotReplyButton;

    RadioButton mCustomReplyButton;

    RadioButton mQuickReplyButton;

    CheckBox mReadSmsButton;

    CheckBox mMissedCallsButton;

    TextView mQuickReplyText;

    Button mQuickReplyEditButton;

    Button mAudioTroubleshooting;

    /**
     * Set once the limit toast has been shown; listenForTextData clears it each time the dialog
     * opens.
     */
    boolean mMaxLengthToastDisplayed;

    private String mModeKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsHelper.logLaunchUIEvent(this, "DrivingAOVPickerActivity");

        setContentView(R.layout.picker);

        mDoNotReplyButton = (RadioButton)findViewById(R.id.radio_do_not_reply);
        mCustomReplyButton = (RadioButton)findViewById(R.id.radio_custom);
        mQuickReplyButton = (RadioButton)findViewById(R.id.radio_quick_reply);
        mReadSmsButton = (CheckBox)findViewById(R.id.cb_sms);
        mMissedCallsButton = (CheckBox)findViewById(R.id.cb_calls);
        mQuickReplyText = (TextView)findViewById(R.id.radio_subtext_quick_reply);
        mQuickReplyEditButton = (Button)findViewById(R.id.quick_reply_edit_button);
        mAudioTroubleshooting = (Button)findViewById(R.id.troubleshooting_button);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mRoot = findViewById(R.id.content_area);

        // Expect an intent extra containing the current mode key
        mModeKey = getIntent().getStringExtra(EXTRA_KEY);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The saved settings; with none saved, both checkboxes are on and the reply option is 2
        // (custom). These are the values applied below.
        boolean readSms = prefs.getBoolean(getString(R.string.prefkey_read_text), true);
        boolean callNotification = prefs.getBoolean(getString(R.string.prefkey_announce_callers), true);
        // With nothing saved, the screen opens with both checkboxes on and custom reply selected.
        int replyOption = prefs.getInt(getString(R.string.prefkey_reply_option), 2);

        prefs.getBoolean(getResources()
                .getString(R.string.prefkey_use_sco), false);

        // Setup autoReply text
        String text = prefs.getString(getResources()
                .getString(R.string.prefkey_autoreply_contents), "");
        // With no saved text, the default string plus a device signature is shown; because
        // saveSettings stores the TextView's text, this default is persisted on the next save.
        if (text.isEmpty()) {
            text = getResources().getString(R.string.default_autoreply_string)
                       + getAutoReplyTextSignature();
        }
        mQuickReplyText.setText(text);

        mReadSmsButton.setChecked(readSms);
        mMissedCallsButton.setChecked(callNotification);
        // On the first resume no checkbox listeners exist yet, so applying saved values saves
        // nothing; on later resumes the previous listeners are still attached and fire if a value
        // changes.
        setRadioButton(replyOption);

        mDoNotReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setRadioButton unchecks the other two buttons, so only the clicked option stays
                // selected.
                if (mDoNotReplyButton.isChecked()) {
                    setRadioButton(0);
                }
                mIsConfigUpdated = true;
                onRadioChanged();
            }
        });

        mCustomReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCustomReplyButton.isChecked()) {
                    setRadioButton(2);
                }
                mIsConfigUpdated = true;
                onRadioChanged();
            }
        });

        mQuickReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mQuickReplyButton.isChecked()) {
                    setRadioButton(1);
                }
                mIsConfigUpdated = true;
                onRadioChanged();
            }
        });

        mReadSmsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCheckboxChanged();
            }
        });

        mMissedCallsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCheckboxChanged();
            }
        });

        // Hide the custom reply option when the current locale doesn't support it
        if (!isCustomSupportedForCurrentLocale()) {
            // The switch from custom to quick reply only changes the screen; it is stored by the
            // next saveSettings, at the latest in onPause.
            if(replyOption == 2) {
                // If the setting was "custom", switch it to quick reply
                setRadioButton(1);
            }
            mCustomReplyButton.setVisibility(View.GONE);
        }

        mQuickReplyEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog();
            }
        });

        mAudioTroubleshooting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the audio troubleshooting screen.
                Intent inceptionPickerActivity
                        = new Intent(PickerActivity.this, InceptionPickerActivity.class);
                startActivity(inceptionPickerActivity);

                // apply 0 transitions (none) for these activities (override defaults)
                overridePendingTransition(0, 0);
            }
        });

        // Hide the quick reply option in home mode
        if (mModeKey.equals(ACTION_KEY_HOME)) {
            mQuickReplyButton.setVisibility(View.GONE);
            mQuickReplyEditButton.setVisibility(View.GONE);
            mQuickReplyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Settings are written on every pause, even if nothing changed; the analytics event is
        // logged only when mIsConfigUpdated is set.
        saveSettings();

        if(mIsConfigUpdated) {
            AnalyticsHelper.logConfigResultEvent(this, "reply_opt_changed");
        }
    }

    public void showEditDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        LayoutInflater factory = LayoutInflater.from(this);

        // Inflating through a theme wrapper gives the dialog layout the quick reply style rather
        // than the activity's theme.
        final Context contextThemeWrapper =
                new ContextThemeWrapper(getApplicationContext(), R.style.HanashiQuickReplyScreen);
        LayoutInflater localInflater = factory.cloneInContext(contextThemeWrapper);
        View layout = localInflater.inflate(R.layout.auto_reply_dlg, null, false);
        final EditText editText = (EditText)layout.findViewById(R.id.typed_text);
        // The field starts with the current quick reply text, and the cursor is moved to its end.
        editText.setText(mQuickReplyText.getText().toString());

        dlg.setTitle(R.string.auto_reply_dlg_title);
        dlg.setView(layout);

        // The filter silently drops any characters typed past the limit.
        editText.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(SMS_CHAR_LIMIT)
        });
        editText.setSelection(editText.getText().length());

        dlg.setPositiveButton(R.string.dialog_positive_button, new
            DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    // Confirming copies the text, selects quick reply and saves at once, without
                    // going through the onRadioChanged checkbox check.
                    mQuickReplyText.setText(editText.getText().toString());
                    setRadioButton(1);
                    saveSettings();
                }
            });
        dlg.setNegativeButton(R.string.dialog_negative_button, new
            DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                }
            });

        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dlg.create();
        alertDialog.show();
        // The positive button is available only once the dialog is shown, so the watcher that
        // enables and disables it is attached after show().
        listenForTextData(editText, alertDialog);
    }

    private void listenForTextData(final EditText editText, final AlertDialog dialog) {
        mMaxLengthToastDisplayed = false;
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = editText.getText().toString();
                // The filter keeps the text at or below the limit, so this branch fires when the
                // field is full.
                if (text.length()  >= SMS_CHAR_LIMIT && !mMaxLengthToastDisplayed) {
                    Toast.makeText(PickerActivity.this, getResources()
                        .getString(R.string.max_char_limit), Toast.LENGTH_LONG).show();
                    mMaxLengthToastDisplayed = true;
                } else {
                    mMaxLengthToastDisplayed = false;
                }
                // Example: "   " counts as blank and disables OK, while " a" enables it.
                positiveButton.setEnabled(!isBlank(text));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit marks the configuration as changed, even if the dialog is then
                // cancelled.
                mIsConfigUpdated = true;
            }
        });
    }

    /**
     * Returns true for null, empty or whitespace-only text; example: "\t " gives true, "x " gives
     * false.
     */
    protected boolean isBlank(final String str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        final int length = str.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(str.codePointAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * With both checkboxes off there is nothing to reply to, so the reply option is forced to do
     * not reply before saving.
     */
    private void onCheckboxChanged() {
        if (!mReadSmsButton.isChecked()
                && !mMissedCallsButton.isChecked()) {
            setRadioButton(0);
        }
        mIsConfigUpdated = true;
        saveSettings();
    }

    /**
     * Choosing a reply option while both checkboxes are off turns both back on; each setChecked
     * fires the checkbox listener, which saves again.
     */
    private void onRadioChanged() {
        if (!mReadSmsButton.isChecked()
                && !mMissedCallsButton.isChecked()
                && !mDoNotReplyButton.isChecked()) {
            mReadSmsButton.setChecked(true);
            mMissedCallsButton.setChecked(true);
        }
        mIsConfigUpdated = true;
        saveSettings();

    }

    private boolean isCustomSupportedForCurrentLocale() {
        // Read from a boolean resource, so the answer follows the resource set of the current
        // locale.
        boolean isSupported = getResources().getBoolean(R.bool.aov_custom_dictation_enabled);
        return isSupported;
    }

    private final String getAutoReplyTextSignature() {
        String signature = getResources().getString(R.string.auto_reply_sent_by_moto_generic);
        // Example: a Build.DEVICE value containing DEVICE_X gets the alternate signature, and any
        // other device gets the generic one.
        if (Build.DEVICE.contains(DEVICE_X)) {
            signature = getResources().getString(R.string.auto_reply_sent_by_moto_x);
        }
        return signature;
    }

    private int getAnnounceSmsOption() {
        // Defaults to 1 (quick reply) when no radio is checked, such as after setRadioButton
        // receives an unknown value.
        int option = 1;
        if (mDoNotReplyButton.isChecked()) {
            option = 0;
        } else if (mCustomReplyButton.isChecked()) {
            option = 2;
        } else if (mQuickReplyButton.isChecked()) {
            option = 1;
        }
        return option;
    }

    /**
     * Stores what the screen shows under the keys the talk-to-me flows read.
     */
    private void saveSettings() {
        // Writes all four values at once; apply() commits asynchronously, so a quick re-read still
        // sees the editor's values in memory.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(getString(R.string.prefkey_read_text), mReadSmsButton.isChecked());
        editor.putBoolean(getString(R.string.prefkey_announce_callers), mMissedCallsButton.isChecked());
        editor.putInt(getString(R.string.prefkey_reply_option), getAnnounceSmsOption());
        editor.putString(getString(R.string.prefkey_autoreply_contents),
                mQuickReplyText.getText().toString());
        editor.apply();
    }

    // 0: do not reply, 1: quick reply, 2: custom reply; anything else leaves all unchecked
    private void setRadioButton(int option) {
        // Clearing all three first guarantees that at most one radio button is checked afterwards.
        mDoNotReplyButton.setChecked(false);
        mCustomReplyButton.setChecked(false);
        mQuickReplyButton.setChecked(false);
        switch (option) {
            case 0:
                mDoNotReplyButton.setChecked(true);
                break;
            case 1:
                mQuickReplyButton.setChecked(true);
                break;
            case 2:
                mCustomReplyButton.setChecked(true);
                break;
            default:
                break;
        }
    }
}
