package com.motorola.assist.motodevice;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

/**
 * Shown by the cards screen while the show-dialog preference is set (the Moto account was
 * removed). It hosts the device id help dialog, which clears that preference, and finishes when
 * the dialog goes away.
 */
public class MotoDeviceDialogActivity extends Activity implements
        FragmentManager.OnBackStackChangedListener {
    private static final String MOTO_DEVICE_DIALOG = "MOTO_DEVICE_DIALOG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().addOnBackStackChangedListener(this);
        if (savedInstanceState == null) {
            // On the back stack, so its dismissal pops the stack and reaches onBackStackChanged.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.addToBackStack(MOTO_DEVICE_DIALOG);
            MotoLoginHelpDialogFragment.newInstance().show(transaction, MOTO_DEVICE_DIALOG);
        }
    }

    @Override
    public void onBackStackChanged() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        getFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }
}
