/*
 * Adds PIN confirmation on top of the GPS gating for the home unlock action. Checking that action
 * while location mode is on first unchecks the box. It then opens ConfirmPinActivity if a lock
 * exists, or SetPinActivity if not, and waits for a confirm-PIN broadcast. A broadcast tagged with
 * this class's TAG either forwards the check to GpsOffActionsAdapter (confirmed) or leaves the box
 * unchecked. mButtonView, shared with the base class, remembers the box being toggled across these
 * asynchronous steps.
 */
package com.motorola.assist.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CompoundButton;

import com.motorola.assist.actions.unlock.ConfirmPinActivity;
import com.motorola.assist.actions.unlock.SetPinActivity;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

/**
 * "Actions" (checkbox buttons) of the home card; enabling the home unlock action asks for the
 * lock PIN first.
 */
public class HomeActionsAdapter extends GpsOffActionsAdapter{
  public static final String TAG = HomeActionsAdapter.class.getSimpleName();

  public HomeActionsAdapter(Context context, String key) {
    super(context, key);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (Logger.DEVELOPMENT) Logger.d(TAG,"onCheckedChanged: isChecked = ", isChecked );
    if (Logger.DEVELOPMENT) Logger.d(TAG,"onCheckedChanged: action key = ", buttonView.getTag() );
    // Stored on every change, so mButtonView always refers to the most recently toggled checkbox.
    // Its tag must be a String.
    mButtonView = buttonView;
    if (isChecked) {
      // The key comparison ignores case. With location mode off, the unlock action takes the base
      // GPS-off path instead.
      if (((String) mButtonView.getTag()).equalsIgnoreCase("com.motorola.assist.actions.unlock.home") &&
              isGPSEnabled()) {
        showConfirmLockPINActivity();
      } else {
        super.onCheckedChanged(buttonView, isChecked);
      }
    } else {
      super.onCheckedChanged(buttonView, isChecked);
    }
  }

  private void showConfirmLockPINActivity() {
    // Unchecking first means the box only ends up checked after a confirmed PIN result. Both
    // branches register before starting the activity, and tag the intent with TAG so the receiver
    // can recognise the reply.
    mButtonView.setChecked(false);
    if (AndroidUtils.isLockCreated(mContext)) {
      registerForConfirmPinFinished();
      Intent confirmPinActivity = new Intent(mContext, ConfirmPinActivity.class);
      confirmPinActivity.putExtra("extra_sending_activity", TAG);
      AndroidUtils.startActivity(mContext, confirmPinActivity);
    } else {
      registerForConfirmPinFinished();
      Intent setPinActivity = new Intent(mContext, SetPinActivity.class);
      setPinActivity.putExtra("extra_sending_activity", TAG);
      AndroidUtils.startActivity(mContext, setPinActivity);
    }
  }

  /**
   * A confirmed PIN calls GpsOffActionsAdapter.onCheckedChanged, which still applies the location
   * check. The receiver unregistered here is this class's own field.
   */
  private void onConfirmedFinished(boolean confirmed) {
    if (confirmed) {
      super.onCheckedChanged(mButtonView, true);
    } else {
      mButtonView.setChecked(false);
    }
    mContext.unregisterReceiver(receiver);
  }
  
  /**
   * This field hides GpsOffActionsAdapter.receiver, so the PIN flow and the GPS flow use two
   * separate receiver objects.
   */
  public BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (Logger.DEVELOPMENT) Logger.d(TAG, "onReceive: " + action);

      if (action.equals("com.motorola.assist.intent.action.ACTION_CONFIRM_PIN_FINISHED")) {
        String clazz = intent.getStringExtra("extra_sending_activity");
        // Replies from other senders are ignored, because the sending-activity extra must match
        // TAG, ignoring case.
        if(clazz.equalsIgnoreCase(TAG)) {
          boolean confirmed = intent.getBooleanExtra("extra_pin_confirmed", false);
          onConfirmedFinished(confirmed);
        }
      }
    }
  };

  /**
   * Registers through AndroidUtils.registerAppReceiver, while onConfirmedFinished unregisters
   * directly through mContext.
   */
  private void registerForConfirmPinFinished() {
    IntentFilter confirmPinActivityFilter = new IntentFilter();
    confirmPinActivityFilter.addAction("com.motorola.assist.intent.action.ACTION_CONFIRM_PIN_FINISHED");
    AndroidUtils.registerAppReceiver(mContext, receiver, confirmPinActivityFilter);
  }

  /**
   * When the remembered box is the unlock action, the GPS result is answered by unchecking it.
   * Other actions get the base handling.
   */
  @Override
  protected void onGpsOffFinished(boolean hasAgreedToGps, int targetButton) {
    if (mButtonView != null &&
            ((String) mButtonView.getTag()).equalsIgnoreCase("com.motorola.assist.actions.unlock.home")) {
      mButtonView.setChecked(false);
    } else {
      super.onGpsOffFinished(hasAgreedToGps, targetButton);
    }
  }
}
