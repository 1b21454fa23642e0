package com.motorola.assist.ui.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class to manage MigrateM related preferences.
 */
public class PrefsMigrateM {

    /** Preference keys retrieving/setting migration flag */
    private static final String PREF_KEY_MSTUB_TO_MPROPER_DB_MIGRATE_FLAG = "PREF_KEY_MSTUB_TO_MPROPER_DB_MIGRATE_FLAG";

    /**
     * Return flag to track whether 'MIGRATE_MPROPER_DB' is done in UI DB to avoid any further
     * checks/requests.
     * 
     * @return boolean indicating whether 'MIGRATE_MPROPER_DB' is done in UI DB to avoid any
     *         further checks/requests.
     */
    public static boolean isMProperMigrateDone(Context context) {
        SharedPreferences preferences = Prefs.getPreferences(context);
        // Defaults to false, so a device that never recorded the migration reports it as not done.
        boolean ret = preferences.getBoolean(PREF_KEY_MSTUB_TO_MPROPER_DB_MIGRATE_FLAG, false);
        return ret;
    }

    /**
     * Update internal flag to track whether 'MIGRATE_MPROPER_DB' is done in UI DB to
     * avoid any further checks/requests.
     */
    public static void updateMProperMigrateDone(Context context) {
        SharedPreferences preferences = Prefs.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_MSTUB_TO_MPROPER_DB_MIGRATE_FLAG, true);
        // commit() writes synchronously, so the flag is stored before this returns. Nothing in
        // this class sets it back to false.
        editor.commit();
    }
}
