package com.motorola.assist.provider;

import android.content.ContentResolver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This class declares the contract between clients and content providers.
 */
public class AssistContract {
    /**
     * Must match the authority the provider is registered under, or these URIs resolve to nothing.
     */
    public static final String AUTHORITY = "com.motorola.assist.provider";

    static final Uri BASE_CONTENT_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .build();

    private AssistContract() {
    }

    /**
     * Interface to define the 'category' table's columns.
     */
    public interface CategoryColumns extends BaseColumns {
        /** String column. Unique category key. */
        String KEY = "key";

        /** Integer column. Priority of the category. */
        String PRIORITY = "priority";

        /** Integer column. Version of the category. */
        String VERSION = "version";

        /** Integer column. Status of the category. */
        String STATUS = "status";
    }

    /**
     * Contract for the categories table: URI, MIME types and SQL. Modes reference its key column.
     * Only statuses 0 and 2 are declared for categories.
     */
    public static final class Category implements CategoryColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(Category.BASE_PATH).build();

        /**
         * Ascending _ID. With AUTOINCREMENT, ids are never reused, so this follows insertion
         * order.
         */
        public static final String SORT_ORDER_DEFAULT = _ID + " ASC";

        /**
         * Gives "vnd.android.cursor.dir/vnd.motorola.assist-category". The item type uses
         * vnd.android.cursor.item instead.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + '/' + Category.BASE_TYPE;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + '/' + Category.BASE_TYPE;

        /**
         * The table name equals the URI path segment, so a path maps straight to its table.
         */
        public static final String TABLE_NAME = Category.BASE_PATH;

        /** Removed. */
        public static final int STATUS_REMOVED = 0;

        /** Enabled. */
        public static final int STATUS_ENABLED = 2;

        /**
         * <pre>
         * <code>
         * CREATE TABLE categories(
         *     _id INTEGER PRIMARY KEY AUTOINCREMENT,
         *     key TEXT NOT NULL UNIQUE,
         *     priority INTEGER,
         *     version INTEGER,
         *     status INTEGER);
         * </code>
         * </pre>
         */
        private static final String CREATE_TABLE =
                "CREATE TABLE "
                        + TABLE_NAME + '('
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + KEY + " TEXT NOT NULL UNIQUE,"
                        + PRIORITY + " INTEGER,"
                        + VERSION + " INTEGER,"
                        + STATUS + " INTEGER);";

        private static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        static final String BASE_PATH = "categories";
        private static final String BASE_TYPE = "vnd.motorola.assist-category";

        private Category() {
        }

        /**
         * Fails if the table already exists, since CREATE TABLE here has no IF NOT EXISTS.
         */
        static final void create(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        /**
         * IF EXISTS makes this a no-op when the table is absent.
         */
        static final void drop(SQLiteDatabase db) {
            db.execSQL(DROP_TABLE);
        }
    }

    /**
     * Interface to define the 'mode' table's columns.
     */
    public interface ModeColumns extends BaseColumns {
        /** String column. Unique mode key. */
        String KEY = "key";

        /** String column. Foreign reference to {@link Category#KEY}. */
        String CATEGORY_KEY = "category_key";

        /** Integer column. Version of the mode. */
        String VERSION = "version";

        /** Integer column. Status of the mode. */
        String STATUS = "status";

        /** Integer column. Priority of the mode. */
        String PRIORITY = "priority";

        /** String column. Token for the mode. */
        String TOKEN = "token";

        /** Integer column. Start time of the mode. */
        String START_TIME = "start_time";
    }

    /**
     * Contract for the modes table. Each mode belongs to a category through category_key. Status
     * runs from 0 to 5, and 4 is defined only for modes.
     */
    public static final class Mode implements ModeColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(Mode.BASE_PATH).build();

        public static final String SORT_ORDER_DEFAULT = _ID + " ASC";

        public static final String SORT_ORDER_BY_PRIORITY_DESC = PRIORITY + " DESC";

        /**
         * Highest status first (active 5 down to removed 0), then category key in ascending order,
         * then highest priority within a category.
         */
        public static final String SORT_ORDER_STATUS =
                STATUS + " DESC," +
                        CATEGORY_KEY + " ASC," +
                        PRIORITY + " DESC";

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + '/' + Mode.BASE_TYPE;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + '/' + Mode.BASE_TYPE;

        public static final String TABLE_NAME = Mode.BASE_PATH;

        /** Removed. */
        public static final int STATUS_REMOVED = 0;

        /** Disabled. */
        public static final int STATUS_DISABLED = 1;

        /** Enabled. */
        public static final int STATUS_ENABLED = 2;

        /** Paused. */
        public static final int STATUS_PAUSED = 3;

        /** Deactivated. */
        public static final int STATUS_DEACTIVATED = 4;

        /** Active. */
        public static final int STATUS_ACTIVE = 5;

        /**
         * <pre>
         * <code>
         * CREATE TABLE modes(
         *     _id INTEGER PRIMARY KEY AUTOINCREMENT,
         *     key TEXT NOT NULL UNIQUE,
         *     category_key TEXT NOT NULL,
         *     priority INTEGER,
         *     version INTEGER,
         *     status INTEGER,
         *     token TEXT,
         *     start_time INTEGER,
         *     FOREIGN KEY (category_key) REFERENCES
         *         categories (key) ON DELETE CASCADE ON UPDATE CASCADE);
         * </code>
         * </pre>
         */
        private static final String CREATE_TABLE =
                "CREATE TABLE "
                        + TABLE_NAME + '('
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + KEY + " TEXT NOT NULL UNIQUE,"
                        + CATEGORY_KEY + " TEXT NOT NULL,"
                        + PRIORITY + " INTEGER,"
                        + VERSION + " INTEGER,"
                        + STATUS + " INTEGER,"
                        + TOKEN + " TEXT,"
                        + START_TIME + " INTEGER,"
                        + Mode.FK_CONSTRAINT_CATEGORY_KEY + ");";

        private static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        static final String BASE_PATH = "modes";
        private static final String BASE_TYPE = "vnd.motorola.assist-mode";
        /**
         * KEY here is Mode's own constant. It names the categories column correctly only because
         * both constants hold "key". SQLite enforces the cascades only on connections with foreign
         * keys turned on. Then deleting or rekeying a category deletes or rekeys its modes, and
         * those modes' actions in turn.
         */
        private static final String FK_CONSTRAINT_CATEGORY_KEY =
                "FOREIGN KEY (" + CATEGORY_KEY
                        + ") REFERENCES " + Category.TABLE_NAME
                        + " (" + KEY + ") ON DELETE CASCADE ON UPDATE CASCADE";

        private Mode() {
        }

        static final void create(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        static final void drop(SQLiteDatabase db) {
            db.execSQL(DROP_TABLE);
        }
    }

    /**
     * Interface to define the 'action' table's columns.
     */
    public interface ActionColumns extends BaseColumns {
        /** String column. Unique key of this action. */
        String KEY = "key";

        /** String column. Type of the action. */
        String TYPE = "type";

        /** Integer column. Action status. */
        String STATUS = "status";

        /**
         * String column. Reference to {@link Mode#KEY}.
         */
        String MODE_KEY = "mode_key";

        /** Integer column. Priority of action in mode. */
        String PRIORITY = "priority";

        /**
         * String column. Intent URI used when the action is to be started.
         */
        String START_INTENT = "start_intent";

        /**
         * String column. Intent URI used when the action is to be stopped.
         */
        String STOP_INTENT = "stop_intent";

        /** String column. Intent URI of the configuration page for this action. */
        String CONFIG_INTENT = "config_intent";

        /** String column. Intent URI used to reset this action. */
        String RESET_INTENT = "reset_intent";

        /** Integer column. 1 if this action is mutually exclusive, 0 otherwise. */
        String MUTEX_ACTION = "mutex_action";

        /** String column. Resources this action needs. */
        String RESOURCE_LIST = "res_list";

        /** String column. Display name resource of the action. */
        String DISPLAY_NAME_RES = "disp_name_res";

        /** String column. Display description resource of the action. */
        String DISPLAY_DESC_RES = "disp_desc_res";

        /** Integer column. Version of the action. */
        String VERSION = "version";

        /** String column. Package to operate on for this action. */
        String PACKAGE_NAME = "pkg_name";
    }

    /**
     * Contract for the actions table. Each action belongs to a mode through mode_key. type
     * defaults to an empty string, since sqlEscapeString("") yields two quotes, so an insert may
     * omit it despite NOT NULL. Status 4 is not defined for actions.
     */
    public static final class Action implements ActionColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(Action.BASE_PATH).build();

        public static final Uri CONTENT_RANKED_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(Action.BASE_PATH).appendPath(Action.RANKED_PATH).build();

        /**
         * Ascending _ID, the order getKeys returns keys in.
         */
        public static final String SORT_ORDER_DEFAULT = _ID + " ASC";

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + '/' + Action.BASE_TYPE;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + '/' + Action.BASE_TYPE;

        public static final String TABLE_NAME = Action.BASE_PATH;

        /** Removed */
        public static final int STATUS_REMOVED = 0;

        /** Disabled. */
        public static final int STATUS_DISABLED = 1;

        /** Enabled. */
        public static final int STATUS_ENABLED = 2;

        /** Paused. */
        public static final int STATUS_PAUSED = 3;

        /** Active. */
        public static final int STATUS_ACTIVE = 5;

        /**
         * <pre>
         * <code>
         * CREATE TABLE actions(
         *     _id INTEGER PRIMARY KEY AUTOINCREMENT,
         *     key TEXT NOT NULL UNIQUE,
         *     type TEXT NOT NULL DEFAULT '',
         *     status INTEGER,
         *     mode_key TEXT NOT NULL,
         *     priority INTEGER,
         *     start_intent TEXT,
         *     stop_intent TEXT,
         *     config_intent TEXT,
         *     reset_intent TEXT,
         *     mutex_action INTEGER,
         *     res_list TEXT,
         *     disp_name_res TEXT,
         *     disp_desc_res TEXT,
         *     version INTEGER,
         *     pkg_name TEXT,
         *     FOREIGN KEY (mode_key) REFERENCES
         *         modes (key) ON DELETE CASCADE ON UPDATE CASCADE);
         * </code>
         * </pre>
         */
        private static final String CREATE_TABLE =
                "CREATE TABLE "
                        + TABLE_NAME + '('
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + KEY + " TEXT NOT NULL UNIQUE,"
                        + TYPE + " TEXT NOT NULL DEFAULT " + DatabaseUtils.sqlEscapeString("") + ","
                        + STATUS + " INTEGER,"
                        + MODE_KEY + " TEXT NOT NULL,"
                        + PRIORITY + " INTEGER,"
                        + START_INTENT + " TEXT,"
                        + STOP_INTENT + " TEXT,"
                        + CONFIG_INTENT + " TEXT,"
                        + RESET_INTENT + " TEXT,"
                        + MUTEX_ACTION + " INTEGER,"
                        + RESOURCE_LIST + " TEXT,"
                        + DISPLAY_NAME_RES + " TEXT,"
                        + DISPLAY_DESC_RES + " TEXT,"
                        + VERSION + " INTEGER,"
                        + PACKAGE_NAME + " TEXT,"
                        + Action.FK_CONSTRAINT_MODE_KEY + ");";

        private static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        static final String BASE_PATH = "actions";
        static final String RANKED_PATH = "ranked";
        private static final String BASE_TYPE = "vnd.motorola.assist-action";
        /**
         * Relies on the same name match as modes: this KEY is Action's "key", which equals the
         * modes column name. With foreign keys on, deleting or rekeying a mode cascades to its
         * actions.
         */
        private static final String FK_CONSTRAINT_MODE_KEY =
                "FOREIGN KEY (" + MODE_KEY
                        + ") REFERENCES " + Mode.TABLE_NAME
                        + " (" + KEY + ") ON DELETE CASCADE ON UPDATE CASCADE";

        /**
         * The Extra key to read the mode key from the intent.
         */
        public static final String EXTRA_MODE_KEY = "com.motorola.assist.intent.extra.MODE_KEY";

        /**
         * The Extra key to read the action key from the intent.
         */
        public static final String EXTRA_ACTION_KEY =
                "com.motorola.assist.intent.extra.ACTION_KEY";

        /**
         * Intent action to start the action given by the intent's mime type.
         */
        public static final String ACTION_STARTED =
                "com.motorola.assist.intent.action.START_ACTION";

        /**
         * Intent action to stop the action given by the intent's mime type.
         */
        public static final String ACTION_STOPPED =
                "com.motorola.assist.intent.action.STOP_ACTION";

        /**
         * Intent action to open the config page of the action given by the intent's mime type.
         */
        public static final String ACTION_LAUNCH_CONFIG =
                "com.motorola.assist.intent.action.LAUNCH_CONFIG";

        /**
         * Intent action to reset the action given by the intent's mime type.
         */
        public static final String ACTION_RESET =
                "com.motorola.assist.intent.action.RESET_ACTION";

        /**
         * Holds constants and table helpers only.
         */
        private Action() {
        }

        static final void create(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        static final void drop(SQLiteDatabase db) {
            db.execSQL(DROP_TABLE);
        }
    }
}
