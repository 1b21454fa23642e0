/*
 * Exposes the categories, modes and actions tables through a ContentProvider. A static UriMatcher
 * turns each path under the authority into a code, and each operation switches on that code to
 * pick a table and, for numeric paths, a row-id filter built by whereWith. Queries register the
 * request URI on the returned cursor, and writes that change rows notify that URI. actions/ranked
 * is accepted only by query, which joins each action to its mode and category. Insert, update and
 * delete reject it, along with any unmatched URI, by throwing IllegalArgumentException.
 */
package com.motorola.assist.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class AssistProvider extends ContentProvider {

    /**
     * The codes are grouped by table in steps of ten: 1 to 2 for categories, 11 to 12 for modes
     * and 21 to 23 for actions.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int CATEGORY = 1;
    private static final int CATEGORY_ID = 2;
    private static final int MODE = 11;
    private static final int MODE_ID = 12;
    private static final int ACTION = 21;
    private static final int ACTION_ID = 22;
    private static final int ACTION_RANKED = 23;

    /**
     * Inner joins keep only actions whose mode_key matches a mode and whose mode's category_key
     * matches a category. Any other action is left out of ranked results.
     */
    private static final String ACTION_RANKED_JOIN = "actions INNER JOIN modes ON (modes.key=actions.mode_key) INNER JOIN categories ON (categories.key=modes.category_key)";

    static {
        sUriMatcher.addURI("com.motorola.assist.provider", "categories", CATEGORY);
        sUriMatcher.addURI("com.motorola.assist.provider", "categories/#", CATEGORY_ID);

        sUriMatcher.addURI("com.motorola.assist.provider", "modes", MODE);
        sUriMatcher.addURI("com.motorola.assist.provider", "modes/#", MODE_ID);

        sUriMatcher.addURI("com.motorola.assist.provider", "actions", ACTION);
        sUriMatcher.addURI("com.motorola.assist.provider", "actions/#", ACTION_ID);
        // The # pattern matches digits only, so the literal segment ranked never matches as an
        // action id.
        sUriMatcher.addURI("com.motorola.assist.provider", "actions/ranked", ACTION_RANKED);
    }

    private SQLiteOpenHelper mDbHelper;

    public AssistProvider() {
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here. The database file is opened, created or upgraded on the
        // first getReadableDatabase or getWritableDatabase call from a request.
        mDbHelper = new AssistDatabaseOpenHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String contentDir = "vnd.android.cursor.dir/vnd.motorola.assist-";
        String contentItem = "vnd.android.cursor.item/vnd.motorola.assist-";
        String mime = null;
        int uriType = sUriMatcher.match(uri);
        switch (uriType) {
            case CATEGORY:
                mime = contentDir + "category";
                break;
            case CATEGORY_ID:
                mime = contentItem + "category";
                break;
            case MODE:
                mime = contentDir + "mode";
                break;
            case MODE_ID:
                mime = contentItem + "mode";
                break;
            case ACTION:
                mime = contentDir + "action";
                break;
            case ACTION_ID:
                mime = contentItem + "action";
                break;
            case ACTION_RANKED:
                mime = contentDir + "action";
                break;
        }
        return mime;
    }

    /**
     * Only table URIs can be inserted into; id and ranked URIs fall to the default case.
     * SQLiteDatabase.insert returns -1 on failure, and in that case this returns null and notifies
     * no one. For example, a new mode with row id 4 gives back .../modes/4.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri newUri = null;
        long id = -1L;
        SQLiteDatabase sqlDb = mDbHelper.getWritableDatabase();
        int uriType = sUriMatcher.match(uri);
        switch (uriType) {
            case CATEGORY:
                id = sqlDb.insert("categories", null, values);
                break;
            case MODE:
                id = sqlDb.insert("modes", null, values);
                break;
            case ACTION:
                id = sqlDb.insert("actions", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown provider uri: " + uri);
        }
        if (id > 0) {
            notifyChanged(uri);
            newUri = ContentUris.withAppendedId(uri, id);
        }
        return newUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Strict mode makes the builder check the caller's selection on its own before running the
        // query.
        queryBuilder.setStrict(true);
        String queryStr;
        int uriType = sUriMatcher.match(uri);
        switch (uriType) {
            case CATEGORY:
                queryBuilder.setTables("categories");
                break;
            case CATEGORY_ID:
                queryBuilder.setTables("categories");
                // appendWhere is ANDed with the caller's selection inside the builder, so
                // whereWith gets null here and does not repeat it.
                queryStr = whereWith(uri.getLastPathSegment(), null);
                queryBuilder.appendWhere(queryStr);
                break;
            case MODE:
                queryBuilder.setTables("modes");
                break;
            case MODE_ID:
                queryBuilder.setTables("modes");
                queryStr = whereWith(uri.getLastPathSegment(), null);
                queryBuilder.appendWhere(queryStr);
                break;
            case ACTION:
                queryBuilder.setTables("actions");
                break;
            case ACTION_ID:
                queryBuilder.setTables("actions");
                queryStr = whereWith(uri.getLastPathSegment(), null);
                queryBuilder.appendWhere(queryStr);
                break;
            case ACTION_RANKED:
                queryBuilder.setTables(ACTION_RANKED_JOIN);
                // Categories and modes also have key columns, and categories has _id and status,
                // so bare names would be ambiguous in the join. The map rewrites each one, for
                // example status becomes actions.status AS status. With a null projection, every
                // mapped action column is returned.
                queryBuilder.setProjectionMap(
                            getProjectionMap("actions", ActionModel.PROJECTION));
                break;
            default:
                throw new IllegalArgumentException("Unknown provider uri: " + uri);
        }
        SQLiteDatabase sqlDb = mDbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(sqlDb, projection, selection, selectionArgs, null, null,
                sortOrder);
        if (cursor != null) {
            // Registering the request URI lets observers of that URI, including the cursor's own
            // content observers, see later notifyChanged calls for it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Id URIs combine the row id with the caller's selection. Because the id is written into the
     * clause as a literal, selectionArgs still bind only to the ? marks in the caller's selection.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;
        SQLiteDatabase sqlDb = mDbHelper.getWritableDatabase();
        int uriType = sUriMatcher.match(uri);
        String queryStr;
        switch (uriType) {
            case CATEGORY:
                rowsUpdated = sqlDb
                        .update("categories", values, selection, selectionArgs);
                break;
            case CATEGORY_ID:
                queryStr = whereWith(uri.getLastPathSegment(), selection);
                rowsUpdated = sqlDb.update("categories", values, queryStr, selectionArgs);
                break;
            case MODE:
                rowsUpdated = sqlDb.update("modes", values, selection, selectionArgs);
                break;
            case MODE_ID:
                queryStr = whereWith(uri.getLastPathSegment(), selection);
                rowsUpdated = sqlDb.update("modes", values, queryStr, selectionArgs);
                break;
            case ACTION:
                rowsUpdated = sqlDb.update("actions", values, selection, selectionArgs);
                break;
            case ACTION_ID:
                queryStr = whereWith(uri.getLastPathSegment(), selection);
                rowsUpdated = sqlDb.update("actions", values, queryStr, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown provider uri: " + uri);
        }
        if (rowsUpdated > 0) {
            notifyChanged(uri);
        }
        return rowsUpdated;
    }

    /**
     * On a table URI a null selection deletes every row of that table. Observers are notified only
     * when at least one row was removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        SQLiteDatabase sqlDb = mDbHelper.getWritableDatabase();
        int uriType = sUriMatcher.match(uri);
        String queryStr;
        switch (uriType) {
            case CATEGORY:
                rowsDeleted = sqlDb.delete("categories",selection, selectionArgs);
                break;
            case CATEGORY_ID:
                queryStr = whereWith(uri.getLastPathSegment(), selection);
                rowsDeleted = sqlDb.delete("categories", queryStr, selectionArgs);
                break;
            case MODE:
                rowsDeleted = sqlDb.delete("modes", selection, selectionArgs);
                break;
            case MODE_ID:
                queryStr = whereWith(uri.getLastPathSegment(), selection);
                rowsDeleted = sqlDb.delete("modes", queryStr, selectionArgs);
                break;
            case ACTION:
                rowsDeleted =  sqlDb.delete("actions", selection, selectionArgs);
                break;
            case ACTION_ID:
                queryStr = whereWith(uri.getLastPathSegment(), selection);
                rowsDeleted = sqlDb.delete("actions", queryStr, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown provider uri: " + uri);
        }
        if (rowsDeleted > 0) {
            notifyChanged(uri);
        }
        return rowsDeleted;
    }

    /**
     * A null observer means no observer is skipped, so the caller is notified as well.
     */
    private void notifyChanged(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * For example, id 7 with selection status=? gives _id=7 AND (status=?). The parentheses keep
     * an OR in the selection from widening the match past the id. The id comes from a path segment
     * that matched #, so it is digits only.
     */
    private String whereWith(String id, String selection) {
        StringBuilder sb = new StringBuilder();
        sb.append(BaseColumns._ID).append("=").append(id);
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" AND ");
            sb.append('(');
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * LinkedHashMap keeps the input order, so a null projection returns the columns in PROJECTION
     * order. For example, tableAlias actions with column _id maps _id to actions._id AS _id.
     */
    private static final Map<String, String> getProjectionMap(
            String tableAlias, String[] colNamesArray) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String colName : colNamesArray) {
            map.put(colName, (tableAlias + "." + colName + " AS " + colName));
        }
        return map;
    }
}
