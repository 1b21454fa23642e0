/*
 * Shows the mode's current auto-reply text and opens AutoSmsDialogFragment to edit it, and the
 * dialog reports back through onAutoReplyTextUpdated. A changed message has its tabs and line
 * breaks replaced by spaces, is saved under the mode key and shown. It also sets mIsConfigUpdated,
 * so the base class re-enables the action on pause.
 */
package com.motorola.assist.actions.autosms;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.motorola.assist.actions.AbstractConfigActivity;
import com.motorola.hanashi.R;

public class AutoSmsActionConfigActivity extends AbstractConfigActivity implements AutoSmsDialogFragment.AutoSmsDialogListener{

    private static final String TAG = "AutoSmsActionConfigActivity";
    private TextView mAutoSmsTextView;
    private String mAutoReplyText;
    private TextView mEditButton;

    public AutoSmsActionConfigActivity() {
        super(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autosms_action_config_activity);

        mAutoSmsTextView = (TextView) findViewById(R.id.auto_reply_msg);

        mAutoReplyText = AutoSmsActionPrefs.getCustomMessage(this, mModeKey);
        mAutoSmsTextView.setText(mAutoReplyText);

        mEditButton = (TextView) findViewById(R.id.edit_button);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog();
            }
        });
        // Assigned here so the base class's onResume, which runs after onCreate, animates this
        // view.
        mRoot = findViewById(R.id.root);
    }

    private void showEditDialog() {
        AutoSmsDialogFragment newFragment = AutoSmsDialogFragment.newInstance(mModeKey);
        newFragment.show(getFragmentManager(), TAG);
    }

    @Override
    public void onAutoReplyTextUpdated(String newMessage) {
        // The comparison uses the raw text, before whitespace is replaced. Example: with "Busy
        // now" stored and the dialog returning "Busy\nnow", the strings differ, so the text is
        // normalised back to "Busy now", saved and flagged as updated.
        if (!newMessage.equals(mAutoReplyText)) {
            // Each tab, newline or carriage return becomes its own space, so "a\r\nb" becomes "a
            // b" with two spaces.
            String message = newMessage.replaceAll("[\\t\\n\\r]"," ");
            AutoSmsActionPrefs.setCustomMessage(this, mModeKey, message);
            mAutoSmsTextView.setText(message);
            mAutoReplyText = message;
            mIsConfigUpdated = true;
        }
    }
}
