/*
 * Shows a conflict screen with a checkbox and an OK button, and keeps the checkbox choice in the
 * shared preferences from Prefs. onCreate loads the stored flag into the checkbox in inverted
 * form, and swaps in the conflict text when launched with the conflict-check action and mode
 * extra. Tapping OK writes the inverted checkbox state back, then starts MainActivity.
 */
package com.motorola.assist.ui.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.hanashi.R;

public class ZenModeConflictSettings extends Activity implements View.OnClickListener {

	private static final String TAG = "ZenModeConflictSettings";
	private TextView mTextView;
	private CheckBox mCheckBox;
	private String mModeKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features are fixed once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.zen_mode_conflict_settings);

		mCheckBox = (CheckBox) findViewById(R.id.checkBox_conflict_notification);
		// Set the checkbox state: checked means the notification is no longer shown
		mCheckBox.setChecked(!Prefs.getPreferences(this).getBoolean(
				"com.motorola.assist.pref.SHOW_CONFLICT_NOTIFICATION", true));
		// Set the listener on the "OK" button
		mTextView = (TextView) findViewById(R.id.okayButton);
		mTextView.setOnClickListener(this);
		// The field is reused: from here on it holds the conflict text view, and the OK button is
		// reachable only through its click listener.
		mTextView = (TextView) findViewById(R.id.conflict_text);
		// Setting the notification text
		if (getIntent() != null
				&& "com.motorola.assist.intent.action.CHECK_ZEN_MODE_CONFLICT".equals(
						getIntent().getAction())) {
			mModeKey = getIntent()
					.getStringExtra(
							"com.motorola.assist.intent.extra.MODE_NOTIFICATION_CONFLICT");
			// Without the extra, the text from the layout stays as it is.
			if (mModeKey != null) {
				mTextView.setText(getResources().getString(R.string.conflict_activity_text));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The choice is saved before MainActivity is started.
		updateUserOperation();
		Intent intent = new Intent(this, MainActivity.class);
		AndroidUtils.startActivity(this, intent);
		
	}

	private void updateUserOperation() {

		// Get the shared preferences
		SharedPreferences prefs = Prefs.getPreferences(this);
		// Get the editor
		SharedPreferences.Editor editor = prefs.edit();
		// Checked means hide the notification, so the stored flag is the negation; for example, a
		// checked box saves false.
		boolean isPrefOn = !mCheckBox.isChecked();
		editor.putBoolean("com.motorola.assist.pref.SHOW_CONFLICT_NOTIFICATION", isPrefOn);
		editor.apply();
	}
}
