package com.motorola.assist.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission util class to check various permissions required across application.
 */
public class PermissionCheckerUtils {

    private static final String TAG = "PermissionCheckerUtils";

    /**
     * Api to collect all dangerous TTM related permissions and send the denied ones across to
     * <code>PermissionCheckerActivity</code> for user to grant permission.
     */
    public static boolean hasTTMActivatePermissions(Context context, boolean requestGooglePermission) {
        //collect all dangerous permissions at one place.
        List<String> dangerousPermissions = new ArrayList<String>();
        dangerousPermissions.add(Manifest.permission.RECORD_AUDIO);
        dangerousPermissions.add(Manifest.permission.SEND_SMS);
        dangerousPermissions.add(Manifest.permission.READ_PHONE_STATE);
        dangerousPermissions.add(Manifest.permission.READ_CONTACTS);

        // collect denied dangerous permissions.
        List<String> disabledPermissions = new ArrayList<String>();

        for(String permission : dangerousPermissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                disabledPermissions.add(permission);
            }
        }

        // Send rest of dangerous permissions to PermissionCheckerActivity.
        if (disabledPermissions.size() != 0) {
            if (requestGooglePermission) {
                //only launch the permission check activity if requested by the caller.
                Intent permissionsIntent = new Intent(context, PermissionCheckerActivity.class);
                // Needed because starting an activity from a non-Activity context, such as a
                // receiver or service, requires a new task.
                permissionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                permissionsIntent.putExtra(PermissionCheckerActivity.EXTRA_DISABLED_PERMISSIONS,
                        disabledPermissions.toArray(new String[disabledPermissions.size()]));

                context.startActivity(permissionsIntent);
            }
            // False is returned at once; the user's later answer in the permission screen does not
            // change this result.
            return false;
        }

        return true;
    }

    /**
     * Checks fine location only. Unlike hasTTMActivatePermissions, it always launches the
     * permission screen when the permission is denied, then returns false.
     */
    public static boolean hasPickLocationPermissions(Context context) {
        //collect all dangerous permissions at one place.
        List<String> dangerousPermissions = new ArrayList<String>();
        dangerousPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // collect denied dangerous permissions.
        List<String> disabledPermissions = new ArrayList<String>();

        for(String permission : dangerousPermissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                disabledPermissions.add(permission);
            }
        }

        // pass rest of the permissions for permissions check.
        if(disabledPermissions.size() != 0) {
            Intent permissionsIntent = new Intent(context, PermissionCheckerActivity.class);
            permissionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            permissionsIntent.putExtra(PermissionCheckerActivity.EXTRA_DISABLED_PERMISSIONS,
                    disabledPermissions.toArray(new String[disabledPermissions.size()]));

            context.startActivity(permissionsIntent);
            return false;
        }
        return true;
    }
}
