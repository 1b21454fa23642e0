/*
 * Asks the user to verify the current screen lock through the platform's verify-lock screen, then
 * reports the outcome as a broadcast to this package. The caller's EXTRA_SENDING_ACTIVITY value is
 * read on create and echoed back, so the receiver can tell whose request finished. The reported
 * result stays not-confirmed unless the verify screen returns RESULT_OK.
 */
package com.motorola.assist.actions.unlock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

public class ConfirmPinActivity extends Activity {

	private static final String TAG = "ConfirmPinActivity";

    public static final String ACTION_CONFIRM_PIN_FINISHED = "com.motorola.assist.intent.action.ACTION_CONFIRM_PIN_FINISHED";

    private static final int CONFIRM_RESULTS_ID = 100;

    public static final String EXTRA_PIN_CONFIRMED = "extra_pin_confirmed";

    public static final String EXTRA_SENDING_ACTIVITY = "extra_sending_activity";

    private boolean mConfirm = false;
	private String sendingActivity = null;

    private static final String ANALYTICS_TAG = "Confirm Lock";
    private static final String ANALYTICS_ACTION = "Confirm Lock";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		  AnalyticsHelper.logUIEvent(this, ANALYTICS_TAG);
		// With no lock set, no verify screen is started; a not-confirmed result broadcast is sent
		// and the activity finishes.
		mConfirm = false;
		if (getIntent() != null) {
			sendingActivity = getIntent().getStringExtra(EXTRA_SENDING_ACTIVITY);
		}

		// Nothing to verify when no lock is set
		if (!AndroidUtils.isLockCreated(this)) {
			exitScreen(mConfirm);
			finish();
			return;
		}

		try {
			Intent verifyAddLock = new Intent();
			verifyAddLock.setAction("android.app.action.VERIFY_CURRENT_LOCK");
			startActivityForResult(verifyAddLock,CONFIRM_RESULTS_ID);
		} catch (ActivityNotFoundException e) {
			Logger.e(TAG, "could not find settings activity to verify Lock");
			// If no activity handles the verify action, the activity closes without sending any
			// result broadcast.
			finish();
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(Logger.DEVELOPMENT)Logger.d(TAG, "onActivityResult: requestCode = ", requestCode);
		// Results for any other request code are ignored, and the activity then stays open.
		if(requestCode == CONFIRM_RESULTS_ID) {
			if(RESULT_OK == resultCode)
				mConfirm = true;

			exitScreen(mConfirm);
			finish();

		}
	}

	/**
	 * The action string equals SetPinActivity's, so listeners tell the two apart only by the
	 * echoed sending-activity extra; analytics records Confirmed or Cancelled from the same flag.
	 */
	private void exitScreen(final boolean isConfirmed) {
		Intent i = new Intent(ConfirmPinActivity.ACTION_CONFIRM_PIN_FINISHED);
		i.putExtra(EXTRA_PIN_CONFIRMED, isConfirmed);
		i.putExtra(EXTRA_SENDING_ACTIVITY, sendingActivity);
        i.setPackage(getPackageName());
		sendBroadcast(i);
        AnalyticsHelper.logLockActionEvent(this, ANALYTICS_ACTION, ANALYTICS_TAG, isConfirmed ? "Confirmed" : "Cancelled");
	}

}
