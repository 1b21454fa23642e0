/*
 * Keeps the SQLite schema behind the provider. On first open it builds the categories, modes and
 * actions tables through AssistContract. On upgrade from version 1 it runs a migration inside one
 * transaction, and it falls back to dropping and rebuilding all three tables when that migration
 * throws or the old version has no migration step. onConfigure turns on foreign keys for every
 * connection before creation or upgrade runs.
 */
package com.motorola.assist.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.motorola.contextaware.common.util.Logger;

class AssistDatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = "AssistDbOpenHelper";

    // 1 version original db
    // 2 version
    //  - added categories table
    //  - added type column to actions table
    //  - added migration step from 1 to 2 db remapping action status values:
    //    2 -> 5, 1 -> 2, 0 -> 1
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "assist.db";
    private final Context mContext;

    AssistDatabaseOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * SQLiteOpenHelper calls this each time a connection opens, before onCreate or onUpgrade, so
     * the constraint setting is already in force while tables are created, migrated or dropped.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Enable foreign key constraints
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "onCreate");
        createDb(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Upgrading db from version ", oldVersion, " to ", newVersion);
        // version records how far the migration got: from 1 a successful step sets it to 2, which
        // equals DB_VERSION, so nothing is rebuilt; a failed step leaves it at 1 and forces the
        // rebuild below, as does any old version that has no step here.
        int version = oldVersion;
        if (version == 1) {
            try {
                upgradeDbVersionFrom1To2(db);
                version = 2;
            } catch (Throwable ex) {
                Logger.e(TAG, ex, " Error upgrading db from version 1 to 2");
                // The failed step leaves the enclosing transaction unable to commit, so it is
                // ended (rolled back) and a new one is begun for the rebuild below.
                if (db.inTransaction()) {
                    db.endTransaction();
                    db.beginTransaction();
                }
            }
        }

        // Recreate db if it could not be upgraded to the current version
        if (version != DB_VERSION) {
            Logger.w(TAG, "Recreating db. All old data will be lost");
            recreateDb(db);
        }
    }

    /**
     * Drop runs before create so the create statements never meet tables left over from the old
     * schema.
     */
    private void recreateDb(SQLiteDatabase db) {
        resetDb(db);
        createDb(db);
    }

    /**
     * Tables are created parent first, following the links the provider joins on: modes point to
     * categories through category_key and actions point to modes through mode_key.
     */
    private void createDb(SQLiteDatabase db) {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Create database");

        AssistContract.Category.create(db);
        AssistContract.Mode.create(db);
        AssistContract.Action.create(db);
    }

    /**
     * Drop order is the reverse of createDb, children first, so a child table never outlives the
     * parent it refers to while foreign keys are enabled.
     */
    private void resetDb(SQLiteDatabase db) {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Reset database");

        AssistContract.Action.drop(db);
        AssistContract.Mode.drop(db);
        AssistContract.Category.drop(db);
    }

    /**
     * Runs as a transaction nested inside the one the helper holds during onUpgrade. If any
     * statement throws, setTransactionSuccessful is skipped and the finally block marks the whole
     * outer transaction as failed. onUpgrade then restarts that transaction before it rebuilds.
     */
    private void upgradeDbVersionFrom1To2(SQLiteDatabase db) {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Upgrading db from version 1 to 2");
        db.beginTransaction();
        try {

            // create categories table
            createCategoriesForUpgradeFrom1To2(db);

            // change actions table status values
            upgradeActionStatus(db, 2, 5);
            upgradeActionStatus(db, 1, 2);
            upgradeActionStatus(db, 0, 1);

            // add type column to actions table
            String sql = "ALTER TABLE actions ADD COLUMN type TEXT NOT NULL DEFAULT "
                    + DatabaseUtils.sqlEscapeString("") + ";";
            db.execSQL(sql);

            // create tmp tables
            sql = "CREATE TABLE tmp_actions AS SELECT * FROM actions";
            db.execSQL(sql);

            sql = "CREATE TABLE tmp_modes AS SELECT * FROM modes";
            db.execSQL(sql);

            // recreate modes table
            AssistContract.Mode.drop(db);
            AssistContract.Mode.create(db);

            // migrate original values
            String projection = TextUtils.join(",", ModeModel.PROJECTION);
            // Only the columns named in ModeModel.PROJECTION are copied back. Any other column in
            // tmp_modes is discarded, and any new column outside that list takes its default.
            sql = "INSERT INTO modes(" + projection + ")" + " SELECT "
                    + projection + " FROM tmp_modes";
            db.execSQL(sql);

            sql = "DROP TABLE tmp_modes";
            db.execSQL(sql);

            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "Db upgraded modes data from version 1 to 2");

            // recreate actions table
            AssistContract.Action.drop(db);
            AssistContract.Action.create(db);

            // migrate original values
            projection = TextUtils.join(",", ActionModel.PROJECTION);
            // Same copy-back for actions. The type column added above is already in tmp_actions,
            // so its value carries over if ActionModel.PROJECTION names it.
            sql = "INSERT INTO actions(" + projection + ")" + " SELECT "
                    + projection + " FROM tmp_actions";
            db.execSQL(sql);

            sql = "DROP TABLE tmp_actions";
            db.execSQL(sql);

            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "Db upgraded actions data from version 1 to 2");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates the table and seeds two rows: activity with priority 2 and location with priority 1,
     * both at version 1 and status 0.
     */
    private void createCategoriesForUpgradeFrom1To2(SQLiteDatabase db) {
        AssistContract.Category.create(db);

        insertCategory(db, "activity", 2, 1, 0);
        insertCategory(db, "location", 1, 1, 0);

        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Db upgraded with new categories data from version 1 to 2");
    }

    /**
     * Rewrites every action whose status equals oldStatus, binding the old value as a string
     * argument. A count of zero is logged but is not an error.
     */
    private void upgradeActionStatus(SQLiteDatabase db, int oldStatus, int newStatus) {
        ContentValues values = new ContentValues();
        values.put("status", newStatus);
        int updatedCount = db.update("actions", values,
                "status=?", new String[] {
                    Integer.toString(oldStatus)
                });
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Upgraded action status from: ", oldStatus, ", to: ", newStatus,
                    "; updated count: ", updatedCount);
    }

    /**
     * insertOrThrow already throws on a failed insert. The id check adds a second guard, and
     * either failure leaves the upgrade transaction through its finally block and triggers the
     * rebuild.
     */
    private void insertCategory(SQLiteDatabase db, String key, int priority, int version, int status) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("priority", priority);
        values.put("version", version);
        values.put("status", status);
        long id = db.insertOrThrow("categories", null, values);
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Upgrade inserted new category: ", key, ", id: ", id);
        if (id < 0) {
            throw new RuntimeException(
                    "Upgrade failed while inserting new category: " + key);
        }
    }
}
