/*
 * Checks whether the app holds four runtime permissions needed for TTM activation, and sends a
 * broadcast carrying a custom action string; both methods are static and keep no state beyond a
 * caller-supplied Context.
 */
package com.motorola.hanashi.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of methods for checking permissions.
 */
public class PermissionCheckerUtils {

    private static final String TAG = "PermissionCheckerUtils";
    private static final String DISABLE_TTM_MODES = "android.intent.action.DISABLE_TTM_MODES";

    public static boolean hasTTMActivatePermissions(Context context) {
        List<String> requiredPermissions = new ArrayList<>();
        requiredPermissions.add(Manifest.permission.RECORD_AUDIO);
        requiredPermissions.add(Manifest.permission.SEND_SMS);
        requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
        requiredPermissions.add(Manifest.permission.READ_CONTACTS);

        List<String> disabledPermissions = new ArrayList<>();
        // Collects each required permission not granted; e.g. if only READ_CONTACTS is denied, the
        // list holds one entry.
        for (String permission : requiredPermissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                disabledPermissions.add(permission);
            }
        }
        // True only when all four permissions are granted, since any missing one leaves the list
        // non-empty.
        return disabledPermissions.size() == 0;
    }

    /**
     * Broadcasts an intent with the DISABLE_TTM_MODES action.
     */
    public static void broadcastDisableTTMModes(Context context) {
        // The intent names only an action, with no target component.
        Intent intent = new Intent(DISABLE_TTM_MODES);
        context.sendBroadcast(intent);
    }

}
