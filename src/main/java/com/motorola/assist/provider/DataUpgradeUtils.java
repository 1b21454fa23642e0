/*
 * Copies enabled rules from the old smart rules database into the current Action provider and
 * shared preferences, then deletes the old database files. The public migrateData(Context) is the
 * entry point: it returns at once when smartrules.db is absent, otherwise opens it read-only and
 * hands it to the private overload, which reads enabled rule keys and turns each known key into an
 * action status update, a preference write, or both. After a successful read the Talk To Me
 * preferences are cleared, and cleanupData runs in a finally block whether the migration succeeded
 * or threw.
 */
package com.motorola.assist.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.motorola.assist.ui.preference.Prefs;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.util.HanashiDataUpgradeUtils;

import java.io.File;

public class DataUpgradeUtils {
    private static final String TAG = "DataUpgradeUtils";
    private static final String SMART_RULES_DB_NAME = "smartrules.db";
    /**
     * Table and column names of the old Rule table, package-visible to other classes in this
     * package.
     */
    static final String RULE_TABLE_NAME = "Rule";
    static final String RULE_TABLE_KEY = "Key";
    static final String RULE_TABLE_ENABLED = "Ena";
    /**
     * Every existing database named here is deleted by cleanupData, including smartrules.db
     * itself, so migration is not repeated on a later call.
     */
    private static final String[] sOldDbNames = new String[] {
            "RP.db",
            "mediator.db",
            "psf.db",
            SMART_RULES_DB_NAME
    };

    private DataUpgradeUtils() {

    }

    public static final void migrateData(Context context) {
        File smartRulesDb = context.getDatabasePath(SMART_RULES_DB_NAME);
        // The return happens before the try, so when smartrules.db is missing cleanupData is not
        // run and the other old databases stay on disk.
        if (smartRulesDb == null || !smartRulesDb.exists()) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "No data migration since old db is not found");
            }
            return;
        }

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Migrating data from: " + SMART_RULES_DB_NAME);
        }

        SQLiteDatabase database = null;
        try {
            // The inner finally closes the database before the Talk To Me preferences are cleared.
            // The outer catch logs any Throwable from opening, querying or clearing instead of
            // passing it to the caller.
            try {
                database = SQLiteDatabase.openDatabase(smartRulesDb.getAbsolutePath(),
                        null, SQLiteDatabase.OPEN_READONLY);
                migrateData(context, database);
            } finally {
                if (database != null) {
                    database.close();
                }
            }

            // Reached only when the read and all updates above finished without throwing.
            HanashiDataUpgradeUtils.clearTalkToMePreferences(context);
        } catch (Throwable t) {
            Logger.e(TAG, t, " Error migrating old database");
        } finally {
            cleanupData(context);
        }
    }

    /**
     * Queries Key for Rule rows whose Ena column equals "1" and maps each known key through the
     * if-chain; unknown keys are ignored. For example, meeting.action.1.a enables ringer.meeting
     * and stores the vibrate option as false, while 1.b enables the same action and stores true.
     */
    private static final void migrateData(Context context, SQLiteDatabase database) {

        String[] projection = { RULE_TABLE_KEY };
        String selection = RULE_TABLE_ENABLED + "=?";
        String[] selectionArgs = { Integer.toString(1) };

        Cursor cursor = database.query(RULE_TABLE_NAME, projection, selection,
                selectionArgs, null, null, null);
        if (cursor == null) {
            Logger.e(TAG, "Cannot migrate db. Cursor is null for table: ", RULE_TABLE_NAME);
            return;
        }

        // Records whether driving action 3 or 4 was seen, so the broadcast goes out once after the
        // loop. If both rows are enabled, talktome.driving is updated twice but the intent is sent
        // only once.
        boolean doCarDockUpgradeOnTalkToMeEnabled = false;
        try {
            while (cursor.moveToNext()) {
                String key = cursor.getString(0);
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Found enabled rule: ", key);
                }
                if ("com.motorola.smartactions.driving.action.2".equals(key)) {
                    updateActionEnabled(context, "com.motorola.assist.actions.resumemusic.driving");
                } else if ("com.motorola.smartactions.driving.action.3".equals(key) ||
                        "com.motorola.smartactions.driving.action.4".equals(key)) {
                    updateActionEnabled(context, "com.motorola.hanashi.talktome.driving");
                    if (!doCarDockUpgradeOnTalkToMeEnabled) {
                        doCarDockUpgradeOnTalkToMeEnabled = true;
                    }
                } else if ("com.motorola.smartactions.meeting.action.1.a".equals(key)) {
                    updateActionEnabled(context, "com.motorola.assist.actions.ringer.meeting");
                    updatePref(context,
                            "com.motorola.assist.actions.ringer.KEY_VIBRATE_OPTION_meeting", false);
                } else if ("com.motorola.smartactions.meeting.action.1.b".equals(key)) {
                    updateActionEnabled(context, "com.motorola.assist.actions.ringer.meeting");
                    updatePref(context,
                            "com.motorola.assist.actions.ringer.KEY_VIBRATE_OPTION_meeting", true);
                } else if ("com.motorola.smartactions.meeting.action.2".equals(key)) {
                    updatePref(context,
                            "com.motorola.assist.actions.ringer.KEY_RING_FOR_FAVORITES_OPTION_meeting", true);
                } else if ("com.motorola.smartactions.meeting.action.3".equals(key)) {
                    updatePref(context,
                            "com.motorola.assist.actions.ringer.KEY_RING_FOR_MULTIPLE_CALLS_OPTION_meeting", true);
                } else if ("com.motorola.smartactions.meeting.action.4".equals(key)) {
                    updateActionEnabled(context, "com.motorola.assist.actions.autosms.meeting");
                    // The old custom reply is read from the same preference store. The new key is
                    // written only when that text is non-null and non-empty; otherwise it keeps
                    // its current value.
                    String msg = Prefs.getPreferences(context).getString(
                            "customized_auto_reply_meeting", null);
                    if (!TextUtils.isEmpty(msg)) {
                        updatePref(context,
                                "com.motorola.assist.actions.autosms.KEY_CUSTOM_MESSAGE_meeting", msg);
                    }
                } else if ("com.motorola.smartactions.sleeping.action.1".equals(key)) {
                    updateActionEnabled(context, "com.motorola.assist.actions.ringer.sleep");
                } else if ("com.motorola.smartactions.sleeping.action.2".equals(key)) {
                    updatePref(context,
                            "com.motorola.assist.actions.ringer.KEY_RING_FOR_FAVORITES_OPTION_sleep", true);
                } else if ("com.motorola.smartactions.sleeping.action.3".equals(key)) {
                    updatePref(context,
                            "com.motorola.assist.actions.ringer.KEY_RING_FOR_MULTIPLE_CALLS_OPTION_sleep", true);
                } else if ("com.motorola.smartactions.sleeping.action.5".equals(key)) {
                    updateActionEnabled(context, "com.motorola.assist.actions.lightpulse.sleep");
                }
            }
        } finally {
            cursor.close();
        }

        // Runs after the cursor is closed, so the broadcast is sent only once every row has been
        // processed.
        if (doCarDockUpgradeOnTalkToMeEnabled) {
            doCarDockUpgradeOnTalkToMeEnabled(context);
        }
    }

    private static final void doCarDockUpgradeOnTalkToMeEnabled(Context context) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Sending data migrated intent for car dock");
        }

        Intent i = new Intent("com.motorola.assist.intent.action.TALK_TO_ME_DATA_MIGRATED");
        // Limiting the intent to this app's own package means only receivers in this package can
        // get it.
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

    /**
     * Sets status to 2 on the Action provider rows whose key matches. An update count other than
     * exactly 1, whether zero or several rows, is only logged, so the loop goes on with the next
     * rule.
     */
    private static final void updateActionEnabled(Context context, String key) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Data migration updating action: ", key, ", to enabled");
        }

        String where = "key=?";
        String[] whereArgs = { key };

        ContentValues values = new ContentValues();
        values.put("status", 2);
        int updated = context.getContentResolver().update(AssistContract.Action.CONTENT_URI,
                values, where, whereArgs);
        if (updated != 1) {
            Logger.e(TAG, "Error migrating enabled status for action: ", key);
        }
    }

    /**
     * apply() queues the write and returns before it reaches disk.
     */
    private static final void updatePref(Context context, String key, boolean value) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Data migration updating pref: ", key, ", to ", value);
        }
        SharedPreferences p = Prefs.getPreferences(context);
        p.edit().putBoolean(key, value).apply();
    }

    private static final void updatePref(Context context, String key, String value) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Data migration updating pref: ", key, ", to ", value);
        }
        SharedPreferences p = Prefs.getPreferences(context);
        p.edit().putString(key, value).apply();
    }

    /**
     * Each name in sOldDbNames is checked on its own. A failed delete is logged and the loop
     * continues with the next name.
     */
    private static void cleanupData(Context context) {
        for (String dbName : sOldDbNames) {
            File oldDb = context.getDatabasePath(dbName);
            if (oldDb != null && oldDb.exists()) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Deleting old db: ", dbName);
                }
                boolean success = context.deleteDatabase(dbName);
                if (!success) {
                    Logger.e(TAG, "Failed to delete old db: ", dbName);
                }
            }
        }
    }
}
