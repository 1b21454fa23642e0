/*
 * A preference row for one location mode, chosen by the preference key. When its view is created
 * it subscribes to location updates for that mode and shows a learned or confirmed label as
 * summary, with a default summary for missing or incomplete data. The subscription is cancelled
 * when the preference is removed. A tap checks off the UI thread whether the home-unlock action is
 * active or paused; if it is, a PIN must be confirmed before the location picker opens, otherwise
 * the picker opens at once.
 */
package com.motorola.assist.ui.preference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.assist.actions.unlock.ConfirmPinActivity;
import com.motorola.assist.location.LocationClientProxy;
import com.motorola.assist.location.LocationObjects;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.ui.screens.LocationPickerActivity;
import com.motorola.assist.utils.ActionHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

public class PrefLocation extends Preference implements LocationClientProxy.LocationListener {
    private static final String TAG = "PrefLocation";

    public PrefLocation(Context context) {
        super(context);
    }

    public PrefLocation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefLocation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // Subscribes each time a view is created, with this object as listener;
        // onPrepareForRemoval cancels with the same config and listener.
        LocationClientProxy.getInstance(context).requestAnyLocationUpdates(getLocationConfig(), this);
        return inflater.inflate(R.layout.pref_view, null);
    }

    @Override
    protected void onPrepareForRemoval() {
        super.onPrepareForRemoval();
        // The config is derived from the key again, so the key must stay the same between
        // subscribing and cancelling.
        LocationClientProxy.getInstance(getContext()).cancelLocationRequest(getLocationConfig(), this);
    }

    @Override
    protected void onClick() {
        super.onClick();
        new HandleKeepPhoneUnlocked().execute();
    }

    protected LocationObjects.LocationConfig getLocationConfig() {
        // Maps getKey() to a LocationConfig through valueOfModeKey, so the preference key must be
        // a mode key.
        return LocationObjects.LocationConfig.valueOfModeKey(getKey());
    }

    @Override
    public void onResult(LocationObjects.LocationData data) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, getLocationConfig().name(), ":onLocationUpdate ", data);
        }
        // Complete data in any state other than LEARNED or CONFIRMED leaves the summary as it was;
        // null or incomplete data resets it to the default.
        if (data != null && data.isComplete()) {
            switch (data.state) {
                case LEARNED:
                case CONFIRMED:
                    setSummary(data.getLongLabel());
                    break;
                default:
                    break;
            }
        }
        else {
            setSummary(R.string.preference_action_card_location_default_summary);
        }
    }

    /**
     * Decides whether a PIN check must come before the location picker. Each click creates a new
     * instance, so each has its own receiver.
     */
    private class HandleKeepPhoneUnlocked extends AsyncTask<String, Void, Boolean> {

        private String modeKey = null;

        public BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregisters on the first broadcast received, so each receiver handles at most
                // one ACTION_CONFIRM_PIN_FINISHED.
                unregisterForConfirmPinFinished();

                String action = intent.getAction();
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "onReceive: " + action);
                }

                // extra_sending_activity must equal TAG, ignoring case, which is the value put on
                // the ConfirmPinActivity intent in onPostExecute.
                if (action.equals("com.motorola.assist.intent.action.ACTION_CONFIRM_PIN_FINISHED")
                    && intent.getStringExtra("extra_sending_activity").equalsIgnoreCase(TAG)) {
                    // The picker opens only when extra_pin_confirmed is true; a false or missing
                    // extra ends the flow without opening anything.
                    if (intent.getBooleanExtra("extra_pin_confirmed", false)) {
                        LocationPickerActivity.startActivity(getContext(), getLocationConfig().modeKey);
                    }
                }
            }
        };

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            // Status is read off the UI thread through ActionHelper; any status other than the two
            // checked below returns false.
            Boolean ret = false;
            int status =
                ActionHelper.getActionStatus(getContext().getApplicationContext(),
                    "com.motorola.assist.actions.unlock.home");
            // The home unlock action counts as active in status 5 or 3
            if (status == AssistContract.Action.STATUS_ACTIVE
                || status == AssistContract.Action.STATUS_PAUSED) {
                ret = true;
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean lockStatus) {

            if (lockStatus) {
                // The receiver is registered before ConfirmPinActivity starts, so it is already
                // listening when the finish broadcast is sent.
                registerForConfirmPinFinished();

                Intent intent = new Intent(getContext(), ConfirmPinActivity.class);
                intent.putExtra("extra_sending_activity", TAG);
                AndroidUtils.startActivity(getContext(), intent);
            }
            else {
                LocationPickerActivity.startActivity(getContext(), getLocationConfig().modeKey);
            }
        }

        private void registerForConfirmPinFinished() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.motorola.assist.intent.action.ACTION_CONFIRM_PIN_FINISHED");
            AndroidUtils.registerAppReceiver(getContext(), receiver, filter);
        }

        private void unregisterForConfirmPinFinished() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.motorola.assist.intent.action.ACTION_CONFIRM_PIN_FINISHED");
            getContext().unregisterReceiver(receiver);
        }
    }
}
