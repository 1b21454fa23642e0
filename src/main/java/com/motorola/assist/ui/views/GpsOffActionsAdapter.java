/*
 * Guards actions that need high-accuracy location mode. Checking a box or clicking a config button
 * while that mode is off does not reach ActionsAdapter. Instead it remembers the view, opens
 * GpsOffActivity with a target code and this adapter's key, and registers a receiver for the
 * finish broadcast. When that broadcast arrives, the receiver reads the agreement flag and target
 * code and hands them to onGpsOffFinished. Here that method only unregisters the receiver, and
 * subclasses override it to act on the result. When location mode is on, every event goes straight
 * to ActionsAdapter.
 */
package com.motorola.assist.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CompoundButton;

import com.motorola.assist.ui.screens.GpsOffActivity;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.assist.utils.LocationHelper;
import com.motorola.contextaware.common.util.Logger;

/**
 * Base functionality for actions that require GPS to be on. When GPS is off, show a screen that
 * informs the user it's required for the features.
 *
 */
public class GpsOffActionsAdapter extends ActionsAdapter {
  public static final String TAG = GpsOffActionsAdapter.class.getSimpleName();
  /**
   * Target codes sent in the TARGET_BUTTON extra: 100 for the checkbox and 200 for the config
   * button. A finish broadcast without the extra is treated as 100.
   */
  private static final int TARGET_ENABLE_BUTTON = 100;
  private static final int TARGET_CONFIG_BUTTON = 200;
  private String mKey;
  CompoundButton mButtonView;
  View mConfigButtonView;

  public GpsOffActionsAdapter(Context context, String key) {
    super(context);
    mKey = key;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only turning an action on is gated; unchecking always goes to the base class. Reverting the
    // box first keeps it unchecked while the GPS screen is showing.
    if (isChecked && !isGPSEnabled()) {
      // Ensure checkbox remains unchecked until the GPS changes to on.
      buttonView.setChecked(false);
      mButtonView = buttonView;
      displayGPSOffAlert(TARGET_ENABLE_BUTTON);
      registerForGPSFinished();
    } else {
      super.onCheckedChanged(buttonView, isChecked);
    }
  }

  @Override
  public void onClick(View view) {
    if (!isGPSEnabled()) {
      mConfigButtonView = view;
      displayGPSOffAlert(TARGET_CONFIG_BUTTON);
      registerForGPSFinished();
    } else {
      super.onClick(view);
    }
  }

  /**
   * Unregisters this class's receiver field. unregisterReceiver throws IllegalArgumentException if
   * the receiver is not registered, so this must follow a registerForGPSFinished call.
   */
  protected void onGpsOffFinished(boolean hasAgreedToGps, int targetButton) {
    mContext.unregisterReceiver(receiver);
  }
  
  /**
   * HomeActionsAdapter declares its own field with this name, which hides this one. The methods
   * here still register and unregister this instance.
   */
  public BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (Logger.DEVELOPMENT) Logger.d(TAG, "onReceive: " + action);

      if (action.equals("com.motorola.assist.ACTION_GPS_OFF_FINISHED")) {
        boolean agreedToGPS = intent.getBooleanExtra(
            "com.motorola.assist.intent.extra.AGREED_TO_GPS", false);
        int targetButton =
            intent.getIntExtra("com.motorola.assist.intent.extra.TARGET_BUTTON", TARGET_ENABLE_BUTTON);
        onGpsOffFinished(agreedToGPS, targetButton);
      }
    }
  };

  /**
   * Gating depends only on LocationHelper.isHighAccuracyLocationMode.
   */
  protected boolean isGPSEnabled() {
    return LocationHelper.isHighAccuracyLocationMode(mContext);
  }

  private void displayGPSOffAlert(int target) {
    Intent gpsOffActivity = new Intent(mContext, GpsOffActivity.class);
    gpsOffActivity.putExtra("com.motorola.assist.intent.extra.TARGET_BUTTON", target);
    gpsOffActivity.putExtra("com.motorola.assist.intent.extra.KEY", mKey);
    AndroidUtils.startActivity(mContext, gpsOffActivity);
  }

  /**
   * Registers on mContext. Each gated event registers the same receiver instance again.
   */
  private void registerForGPSFinished() {
    IntentFilter gpsOffFinishedFilter = new IntentFilter();
    gpsOffFinishedFilter.addAction("com.motorola.assist.ACTION_GPS_OFF_FINISHED");
    mContext.registerReceiver(receiver, gpsOffFinishedFilter);
  }
}
