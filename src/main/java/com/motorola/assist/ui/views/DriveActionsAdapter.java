/*
 * Intercepts the enable toggle and the config button of an ActionsAdapter so that, when GPS is
 * off, the user is sent to GpsOffActivity first. The intercepted view is stored in a field and a
 * receiver is registered for the finish broadcast. onGpsOffFinished then replays the original
 * action through the superclass if the user agreed, or unchecks the toggle if not, and unregisters
 * the receiver. A target button code travels as an extra to the activity and back, so the result
 * is applied to the right control.
 */
package com.motorola.assist.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.view.View;
import android.widget.CompoundButton;

import com.motorola.assist.ui.screens.GpsOffActivity;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

public class DriveActionsAdapter extends ActionsAdapter  {

    public static final String TAG = "DriveActionsAdapter";
    /**
     * Codes sent to GpsOffActivity and echoed back in the finish broadcast to tell which control
     * started the GPS prompt.
     */
    private static final int TARGET_ENABLE_BUTTON = 100;
    private static final int TARGET_CONFIG_BUTTON = 200;
    /**
     * These hold the last intercepted views, which are acted on once the GPS result broadcast
     * arrives.
     */
    CompoundButton mButtonView;
    View mConfigButtonView;

    public DriveActionsAdapter(Context context) {
        super(context);
        
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only turning the toggle on requires GPS; turning it off always goes straight to the
        // superclass.
        if (isChecked && !isGPSEnabled()) {
            mButtonView = buttonView;
            displayGPSOffAlert(TARGET_ENABLE_BUTTON);
            registerForGPSFinished();
        } else {
            super.onCheckedChanged(buttonView, isChecked);
        }
    }

    
    @Override
    public void onClick(View v) {
        if (!isGPSEnabled()) {
            mConfigButtonView = v;
            displayGPSOffAlert(TARGET_CONFIG_BUTTON);
            registerForGPSFinished();
        } else {
            super.onClick(v);
        }
    }
    
    private void onGpsOffFinished(boolean hasAgreedToGps, int targetButton) {
        Logger.d(TAG, "onGpsOffFinished: " + hasAgreedToGps);

        //Act on the option that was previously selected
        switch (targetButton) {
            case TARGET_ENABLE_BUTTON:
                if (mButtonView != null) {
                    if (hasAgreedToGps) {
                        super.onCheckedChanged(mButtonView, hasAgreedToGps);
                    } else {
                        // When the user declines, the toggle is set back to unchecked so it
                        // matches GPS staying off.
                        mButtonView.setChecked(hasAgreedToGps);
                    }
                }
                break;
            case TARGET_CONFIG_BUTTON:
                if (hasAgreedToGps) {
                    super.onClick(mConfigButtonView);
                }
                break;
        }
        
        // Unregistering here pairs each registration made by registerForGPSFinished with its
        // result.
        mContext.unregisterReceiver(receiver);
    }
    
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.d(TAG,"onReceive: " + action);
            if (action.equals("com.motorola.assist.ACTION_GPS_OFF_FINISHED")) {
                boolean hasAgreedToGps = intent.getBooleanExtra("com.motorola.assist.intent.extra.AGREED_TO_GPS", false);
                // If the target extra is missing, the result is applied to the enable toggle.
                int targetButton = intent.getIntExtra("com.motorola.assist.intent.extra.TARGET_BUTTON", TARGET_ENABLE_BUTTON);
                onGpsOffFinished(hasAgreedToGps, targetButton);
            }
        }
    };
    
    private boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; other location providers are ignored.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    private void displayGPSOffAlert(int targetButton) {
        final Intent intent = new Intent(mContext, GpsOffActivity.class);
        intent.putExtra("com.motorola.assist.intent.extra.TARGET_BUTTON", targetButton);
        AndroidUtils.startActivity(mContext, intent);
    }
    
    private void registerForGPSFinished() {
        IntentFilter f = new IntentFilter();
        f.addAction("com.motorola.assist.ACTION_GPS_OFF_FINISHED");
        mContext.registerReceiver(receiver, f);
    }
}
