/*
 * Prompts the user to create a screen lock when none exists, then broadcasts to this package
 * whether a lock is now set. If a lock is already present, it reports at once and closes.
 * Otherwise it shows a dialog: OK opens the platform's set-password screen, and cancel reports and
 * closes. Coming back from that screen triggers onRestart, which checks the lock again, reports
 * and finishes.
 */
package com.motorola.assist.actions.unlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.hanashi.R;

public class SetPinActivity extends Activity {
    private static final String TAG = "SetPinActivity";

    public static final String ACTION_CONFIRM_PIN_FINISHED = "com.motorola.assist.intent.action.ACTION_CONFIRM_PIN_FINISHED";

    private static final int CONFIRM_RESULTS_ID = 100;

    public static final String EXTRA_PIN_CONFIRMED = "extra_pin_confirmed";

    public static final String EXTRA_SENDING_ACTIVITY = "extra_sending_activity";

    private String sendingActivity = null;

    private static final String ANALYTICS_TAG = "Set Lock";
    private static final String ANALYTICS_ACTION = "Set Lock";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AnalyticsHelper.logUIEvent(this, ANALYTICS_TAG);

        if (getIntent() != null) {
            sendingActivity = getIntent().getStringExtra(EXTRA_SENDING_ACTIVITY);
        }

        // Show the set-lock dialog only when no lock is set
        if (!AndroidUtils.isLockCreated(this)) {
            setContentView(R.layout.set_pin_dialog);
            Button ok = (Button)findViewById(R.id.set_pin_ok);
            Button cancel = (Button)findViewById(R.id.set_pin_not_now);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is not finished here; it stays stopped behind the settings
                    // screen, so that coming back runs onRestart.
                    Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
                    startActivity(intent);
                }
            });
            final Context appContext = this.getApplicationContext();
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.logLockActionEvent(appContext, ANALYTICS_ACTION, ANALYTICS_TAG, "Cancelled");
                    confirmPinSet();
                    finish();
                }
            });
        } else {
            confirmPinSet();
            finish();
        }
    }

    // Returning from the lock settings screen: report the result and close
    @Override
    public void onRestart() {
        // Runs whenever this stopped activity becomes visible again, not only after the settings
        // screen, so any return reports the current lock state and closes.
        super.onRestart();
        confirmPinSet();
        AnalyticsHelper.logLockActionEvent(this, ANALYTICS_ACTION, ANALYTICS_TAG, AndroidUtils.isLockCreated(this) ? "Set" : "Cancelled");
        finish();
    }

    /**
     * The confirmed flag comes from checking the lock at send time rather than from the caller, so
     * every path reports the device's current lock state; the action string equals
     * ConfirmPinActivity's.
     */
    private void confirmPinSet() {
        Intent i = new Intent(SetPinActivity.ACTION_CONFIRM_PIN_FINISHED);
        i.putExtra(EXTRA_SENDING_ACTIVITY, sendingActivity);
        i.setPackage(getPackageName());
        if (AndroidUtils.isLockCreated(this))
            i.putExtra(EXTRA_PIN_CONFIRMED, true);
        else i.putExtra(EXTRA_PIN_CONFIRMED, false);
        sendBroadcast(i);
    }

}
