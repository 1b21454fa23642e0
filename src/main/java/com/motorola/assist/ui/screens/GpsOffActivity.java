/*
 * Shows a prompt that location is off for a mode, with a button that opens a GPS consent dialog
 * and a button that dismisses the prompt. The outcome is stored in mAgree, either by the consent
 * dialog's callback or by the dismiss button, and both of these finish the activity. onStop
 * broadcasts the outcome together with the target-button value from the launching intent. The
 * title and summary come from the view model of the intent's mode key.
 */
package com.motorola.assist.ui.screens;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.assist.ui.fragments.GpsConsentFragment;
import com.motorola.assist.ui.viewmodels.AbstractViewModel;
import com.motorola.assist.ui.viewmodels.ViewModelFactory;
import com.motorola.hanashi.R;

public class GpsOffActivity extends Activity implements GpsConsentFragment.ConsentDialogListener
{
    private static final String TAG = "GpsOffActivity";
    /**
     * Broadcast from exitScreen to this app's package, carrying EXTRA_AGREED_TO_GPS and
     * EXTRA_TARGET_BUTTON.
     */
    public static final String ACTION_GPS_OFF_FINISHED = "com.motorola.assist.ACTION_GPS_OFF_FINISHED";
    public static final String EXTRA_AGREED_TO_GPS = "com.motorola.assist.intent.extra.AGREED_TO_GPS";
    public static final String EXTRA_TARGET_BUTTON = "com.motorola.assist.intent.extra.TARGET_BUTTON";
    public static final String EXTRA_KEY = "com.motorola.assist.intent.extra.KEY";

    private Button mTurnOnGpsButton;
    private Button mNotNowButton;
    /**
     * Result reported on stop; it stays false unless the consent dialog reports agreement.
     */
    private boolean mAgree = false;
    private int mTargetButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gpsoff_activity);

        mTurnOnGpsButton = (Button) findViewById(R.id.location_button_turn_on_gps);
        mNotNowButton = (Button) findViewById(R.id.location_button_not_now);

        mTurnOnGpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGpsConsentDialog();
            }
        });

        mNotNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeGpsOffDialog();
            }
        });

        // Echoed back unchanged in the finished broadcast; it is 100 when the launching intent
        // lacks it.
        mTargetButton = getIntent().getIntExtra(EXTRA_TARGET_BUTTON, 100);
        // The mode key picks the view model for the title and summary; "driving" is used when the
        // intent has no key.
        String key = getIntent().getStringExtra(EXTRA_KEY);
        if (TextUtils.isEmpty(key)) {
            key = "driving";
        }

        TextView title = (TextView) findViewById(R.id.location_off_title);
        TextView summary = (TextView) findViewById(R.id.location_off_summary);
        AbstractViewModel viewModel = ViewModelFactory.create(key);
        // Without a view model, the texts are left as inflated.
        if (viewModel != null) {
            title.setText(viewModel.getLocationOffTitleRes());
            summary.setText(viewModel.getLocationOffSummaryRes());
        }
    }

    @Override
    public void onDialogFinished(boolean agree) {
        // Called by the consent dialog. finish leads to onStop, which broadcasts this result.
        mAgree = agree;
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, not only on finish, so leaving the screen in any way sends a
        // broadcast with the current mAgree.
        exitScreen(mAgree);
    }

    public void showGpsConsentDialog() {
        GpsConsentFragment dialogFragment = GpsConsentFragment.newInstance();
        dialogFragment.show(getFragmentManager(), TAG);
    }

    public void closeGpsOffDialog() {
        mAgree = false;
        finish();
    }

    private void exitScreen(boolean isTurnedOnGPS) {
        // The notification is cancelled only when the user agreed.
        if (isTurnedOnGPS) {
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).
                cancel(300);
        }

        Intent i = new Intent(ACTION_GPS_OFF_FINISHED);
        i.putExtra(EXTRA_AGREED_TO_GPS, isTurnedOnGPS);
        i.putExtra(EXTRA_TARGET_BUTTON, mTargetButton);
        // setPackage limits delivery to receivers in this app.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

}
