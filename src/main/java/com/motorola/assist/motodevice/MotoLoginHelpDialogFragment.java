/*
 * Shows the help dialog opened from the learn-more link. Building its view clears the show-dialog
 * preference, removes the title bar, fills in the example app list and makes OK dismiss the
 * dialog.
 */
package com.motorola.assist.motodevice;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.motorola.hanashi.R;

public class MotoLoginHelpDialogFragment extends DialogFragment {

    public static MotoLoginHelpDialogFragment newInstance() {
        return new MotoLoginHelpDialogFragment();
    }

    private static final String TAG = "MotoLoginHelpDialogFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This runs each time the view is created, including when the fragment is recreated.
        MotoDeviceId.updateShowDialogPreference(getActivity().getApplicationContext(), false);
        View root = inflater.inflate(R.layout.moto_device_id_help, container, false);

        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView listView = (TextView) root.findViewById(R.id.motodevice_app_list);
        String applist = getString(R.string.moto_login_dialog_example_list);
        listView.setText(applist);

        TextView cmdOk = (TextView) root.findViewById(R.id.motodevice_cmd_ok);
        cmdOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View root) {
                dismiss();
            }
        });

        return root;
    }
}
