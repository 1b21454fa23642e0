/*
 * Shows a dialog explaining why each passed-in permission is needed, asks the system for those
 * permissions and reacts to the user's answers. onCreate reads the permission array from the
 * intent and opens the pre-permission dialog, whose button calls requestPermissions.
 * onRequestPermissionsResult then counts the grants and finishes the activity if all were granted.
 * Otherwise it calls showAlertDialog again with an empty array, which builds the post-permission
 * dialog whose button opens this app's settings page and finishes. mTotalDisabledPermissions
 * carries the request size from onCreate to the result check.
 */
package com.motorola.assist.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.contextual.smartrules2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Dangerous permissions checker activity which gives application runtime permissions screen.
 * 
 * <p>
 * 
 * In a nutshell, this Activity is used to only give permissions screen.
 * 
 */
public class PermissionCheckerActivity extends Activity {

    private final String TAG = "PermissionCheckerActivity";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so only this
     * activity's request is handled.
     */
    private final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Extra key for a String array of permission names that callers want requested.
     */
    public static final String EXTRA_DISABLED_PERMISSIONS = "EXTRA_DISABLED_PERMISSIONS";
    /**
     * Size of the requested array, compared with the grant count when the results arrive.
     */
    private int mTotalDisabledPermissions = 0;
    /**
     * Holds the dialog most recently built by showAlertDialog.
     */
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            String[] permissions = intent.getStringArrayExtra(EXTRA_DISABLED_PERMISSIONS);

            if (permissions != null) {
                mTotalDisabledPermissions = permissions.length;

                // With an empty array no dialog is shown and the activity is left open.
                if (mTotalDisabledPermissions > 0) {
                    showAlertDialog(permissions);
                } else {
                    Log.i(TAG, "Passed-in disabled permissions count is 0");
                }
            } else {
                Log.e(TAG, "permissions is null");
            }
        } else {
            Log.e(TAG, "intent is null");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                int totalAllowedPermissions = 0;

                // The results are counted only when both arrays are present, equal in length and
                // as long as the original request; otherwise the grant count stays 0 and the
                // post-permission dialog follows.
                if ((permissions != null && grantResults != null
                        && permissions.length == grantResults.length && permissions.length == mTotalDisabledPermissions)) {
                    for (int i = 0; i < mTotalDisabledPermissions; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            totalAllowedPermissions++;
                            Log.d(TAG, "Allowed Permission : " + permissions[i]);
                        } else {
                            Log.d(TAG, "Denied Permission : " + permissions[i]);
                        }
                    }
                } else {
                    Log.e(TAG, "Some problem with received 'permissions'/'grantResults' arrays");
                }

                // Everything happen perfectly. Finish current Activity.
                if (totalAllowedPermissions == mTotalDisabledPermissions) {
                    finish();
                    break;
                }

                // Show post permissions grant dialog.
                showAlertDialog(new String[] {});
            default:
                break;

        }
    }

    /**
     * Show Permission dialog to user with corresponding messages and required permissions.
     */
    private void showAlertDialog(final String[] permissions) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialogBuilder.setTitle(getResources().getString(R.string.dialog_title));
        // Back presses and outside touches do not close the dialog, so the user must press its
        // single positive button.
        alertDialogBuilder.setCancelable(false);

        String buttonText, message;

        // The array length picks the variant: empty gives the post-permission message with an App
        // Info button, and non-empty gives the rationale list with a Continue button.
        if (permissions.length == 0) { // show persist message
            buttonText = getResources().getString(R.string.app_info);
            message = getResources().getString(R.string.post_dialog_message);

            alertDialogBuilder.setMessage(message);
        } else { // show pre-permission dialog
            buttonText = getResources().getString(R.string.dialog_continue);
            message = getResources().getString(R.string.pre_dialog_pre_message);

            View dialogLayout = getLayoutInflater().inflate(R.layout.permissions_rational_dialog,
                    null);

            TextView messageTextView = (TextView)dialogLayout.findViewById(R.id.dialog_para_main);
            messageTextView.setText(message);

            ListView permissionsRationaleListView = (ListView)dialogLayout
                    .findViewById(R.id.permissions_rational_list);

            // Each rationale string fills one row, using the row layout and its text view.
            ArrayAdapter<String> permissionsRationaleArrayAdapter = new ArrayAdapter<String>(this,
                    R.layout.permissions_rational, R.id.permission_rational_text,
                    getPermissionsRationale(permissions));

            permissionsRationaleListView.setAdapter(permissionsRationaleArrayAdapter);
            alertDialogBuilder.setView(dialogLayout);
        }

        alertDialogBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The click checks the same array that was captured when the dialog was built, so
                // each variant keeps its own action.
                if (permissions.length == 0) { // show App Info
                    try {
                        // Launch App info directly.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI points the settings screen at this app's own details
                        // page.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "ActivityNotFoundException : " + e.getMessage());

                        // If no app details screen can be started, the general application list is
                        // opened instead.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(intent);
                    }

                    // The activity ends once a settings screen has been launched on either path.
                    finish();
                } else { // show permission dialog
                    // The answers come back through onRequestPermissionsResult under
                    // PERMISSIONS_REQUEST_CODE.
                    requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                }
            }
        });

        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
    }

    /**
     * Convert passed-in Array of permissions into corresponding rationale Array.
     * 
     * @return String array of corresponding permissions rationale.
     */
    private String[] getPermissionsRationale(String[] permissions) {
        List<String> permissionsRationale = new ArrayList<String>();

        // Matching ignores case, and only the five listed permissions map to a string; any other
        // permission is dropped, so the result can be shorter than the input. Example:
        // RECORD_AUDIO then SEND_SMS give the microphone and messages strings in that order.
        for (String permission : permissions) {
            if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionsRationale.add(getResources().getString(R.string.permission_location));
            } else if (permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
                permissionsRationale.add(getResources().getString(R.string.permission_microphone));
            } else if (permission.equalsIgnoreCase(Manifest.permission.SEND_SMS)) {
                permissionsRationale.add(getResources().getString(R.string.permission_messages));
            } else if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                permissionsRationale.add(getResources().getString(R.string.permission_phone));
            } else if (permission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)) {
                permissionsRationale.add(getResources().getString(R.string.permission_contacts));
            }
        }

        return permissionsRationale.toArray(new String[permissionsRationale.size()]);
    }
}
