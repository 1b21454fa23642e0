/*
 * Asks the user for consent to turn on location. The dialog message depends on whether the network
 * location provider is already enabled. Agreeing tries to enable the GPS and network providers and
 * then reports true to the host activity; disagreeing reports false. The hosting activity must
 * implement ConsentDialogListener, since both buttons cast getActivity to it.
 */
package com.motorola.assist.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

import java.util.List;

public class GpsConsentFragment extends DialogFragment {
    private static final String TAG = "GpsConsentFragment";

    public static GpsConsentFragment newInstance() {
        return new GpsConsentFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Logs a UI event tagged with this class's tag each time the dialog is built.
        AnalyticsHelper.logUIEvent(getActivity(), TAG);

        // Defaults to the summary message, and switches to the location-services message when
        // isNetworkEnabled finds the network provider enabled.
        int messageID = R.string.location_gps_consent_summary;
        if (isNetworkEnabled()) {
            messageID = R.string.location_gps_consent_location_services;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.location_gps_consent_title);
        builder.setMessage(messageID);
        builder.setIcon(R.drawable.ic_location_info);
        // Providers are switched on before the activity hears true, so it sees the new setting; if
        // that fails the activity is still told true.
        builder.setPositiveButton(R.string.location_gps_consent_agree,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        turnOnGPS();
                        ((ConsentDialogListener)getActivity()).onDialogFinished(true);
                    }
                });
        // Declining changes no setting and only reports false to the activity.
        builder.setNegativeButton(R.string.location_gps_consent_disagree,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ConsentDialogListener)getActivity()).onDialogFinished(false);
                    }
                });
        return builder.create();
    }

    /**
     * Receives the user's choice from the dialog; isAccepted is true only for the agree button.
     */
    public interface ConsentDialogListener {
        void onDialogFinished(boolean isAccepted);
    }

    /**
     * Asks for enabled providers matching the criteria and returns true if any is named as the
     * network provider, compared ignoring case; with no match it returns false.
     */
    private boolean isNetworkEnabled() {
        boolean result = false;
        LocationManager locationManager = (LocationManager)getActivity()
                .getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // The only requirement set on the criteria is high bearing accuracy.
        criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
        List<String> providers = locationManager.getProviders(criteria, true);
        for (String provider : providers) {
            if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Both calls sit in one try block, so if the GPS call throws a SecurityException the network
     * call is skipped; the exception is logged and not rethrown.
     */
    private void turnOnGPS() {
        try {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "GPS turning on");
            Settings.Secure.setLocationProviderEnabled(
                    getActivity().getContentResolver(), LocationManager.GPS_PROVIDER, true);
            Settings.Secure.setLocationProviderEnabled(
                    getActivity().getContentResolver(), LocationManager.NETWORK_PROVIDER, true);
        } catch (SecurityException e) {
            Logger.e(TAG, "Couldn't change GPS setting because of security exception");
        }
    }
}
