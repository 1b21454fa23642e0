/*
 * An activity with no title bar shows an alert dialog as its only interface. Accepting broadcasts
 * a request, limited to this app's package, to enable the low battery rule, and then opens the
 * power usage settings. Either button dismisses the dialog, and the activity, registered as the
 * dismiss listener, then finishes itself.
 */
package com.motorola.batterysaverlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Dialog that suggests enabling the low battery rule and opens the power
 * usage settings when the user accepts.
 */
public class BatterySaverSuggestionDialog extends Activity implements OnDismissListener {

	/**
	 * Built and shown in onCreate; onPause dismisses it, so it must be set before the activity can
	 * pause.
	 */
	AlertDialog mAlert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.battery_saver_suggestion);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.battery_saver_message)
				.setTitle(R.string.battery_saver_title).setOnDismissListener(this)
				.setPositiveButton(R.string.battery_saver_ok, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						final Intent enableRuleIntent = new Intent(
								"com.motorola.contextual.smartrules.rulestate");
						enableRuleIntent.putExtra("com.motorola.contextual.smartrules.changedrule",
								"com.motorola.smartactions.low_battery.action.1");
						enableRuleIntent
								.putExtra("com.motorola.contextual.smartrules2.enablerule", true);
						// Setting the package delivers the broadcast only to receivers inside this
						// app.
						enableRuleIntent.setPackage(getPackageName());
						sendBroadcast(enableRuleIntent);
						
						// Launch the power usage settings
						Intent intent = new Intent();
						// Starts settings as a task of its own, reusing an existing settings task
						// and clearing screens above it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						// launches the settings page
						intent.setAction("android.intent.action.POWER_USAGE_SUMMARY");
						startActivity(intent);
						// Dismissing fires onDismiss below, which closes the activity after
						// settings has been started.
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.battery_saver_no_thanks, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		mAlert = builder.create();
		mAlert.show();
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Dismissing on pause also reaches onDismiss, so leaving the screen finishes the activity
		// rather than leaving it without its dialog.
		mAlert.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		finish();
	}
}
