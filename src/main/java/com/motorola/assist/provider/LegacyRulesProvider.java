/*
 * Exposes a read-only legacy rules URI whose only answer is the battery saver state. query accepts
 * exactly one request shape: projection {"Ena"}, selection "Key=?", and the single low-battery
 * rule id as the argument. For that request it returns a one-row cursor holding 1 or 0 read from
 * BatterySaverPrefs at query time. Any other shape on the matched URI yields a null cursor.
 * Unmatched URIs and all write operations throw UnsupportedOperationException.
 */
package com.motorola.assist.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.motorola.batterysaverlib.BatterySaverPrefs;
import com.motorola.contextaware.common.util.Logger;

import java.util.Arrays;

public class LegacyRulesProvider extends ContentProvider {

    private static final String TAG = "LegacyRulesProvider";

    private static final String AUTHORITY = "com.motorola.contextual.smartrules2";

    /**
     * Column and table names the legacy callers use; they appear only in URI matching and request
     * checks, as no table is ever created.
     */
    static final String RULE_TABLE_NAME = "Rule";
    static final String RULE_TABLE_KEY = "Key";
    static final String RULE_TABLE_ENABLED = "Ena";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Only the exact "Rule" path under this authority is registered; anything else matches
        // NO_MATCH.
        sUriMatcher.addURI(AUTHORITY, RULE_TABLE_NAME, UriMatch.RULE);
    }

    private interface UriMatch {
        int RULE = 140;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up: the data is read from preferences on each query.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (sUriMatcher.match(uri)) {
            case UriMatch.RULE:
                type = "vnd.motorola.cursor.dir/vnd.motorola.Rule";
                break;
            default:
                // Unmatched URIs report no MIME type rather than throwing, unlike query.
                type = null;
                break;
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final Cursor result;

        switch (sUriMatcher.match(uri)) {
            case UriMatch.RULE:
                // sortOrder is ignored, since the result has at most one row.
                result = getBatterySaverData(projection, selection, selectionArgs);
                break;

            default:
                // Unmatched URIs throw here, whereas a matched URI with a bad request returns null
                // from getBatterySaverData.
                throw new UnsupportedOperationException("Query is not supported for: " + uri);
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert is not supported for: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("Update is not supported for: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete is not supported for: " + uri);
    }

    private Cursor getBatterySaverData(String[] projection, String selection,
            String[] selectionArgs) {
        Logger.d(TAG, "Query battery saver, projection: ", Arrays.toString(projection),
                ", selection: ", selection, ", args: ", Arrays.toString(selectionArgs));
        MatrixCursor result = null;
        // Verify inputs
        String[] allowedProjection = { RULE_TABLE_ENABLED };
        // Arrays.equals needs the same length, order and values, so {"Ena", "Key"} or a null
        // projection is rejected.
        if (!Arrays.equals(allowedProjection, projection)) {
            Logger.e(TAG, "Unsupported projection: ", Arrays.toString(projection));
        }
        else {
            // The selection must equal "Key=?" character for character; "Key = ?" fails.
            String allowedSelection = String.format("%s=?", RULE_TABLE_KEY);
            if (!allowedSelection.equals(selection)) {
                Logger.e(TAG, "Unsupported selection: ", selection);
            }
            else {
                String[] allowedSelectionArgs = {
                    "com.motorola.smartactions.low_battery.action.1" };
                // Exactly one argument with this exact value is accepted; extra arguments or a
                // null array fail.
                if (!Arrays.equals(allowedSelectionArgs, selectionArgs)) {
                    Logger.e(TAG, "Unsupported selection args: ", Arrays.toString(selectionArgs));
                }
                else {
                    // The projection has already been verified to equal {"Ena"}, so the cursor has
                    // one column and room for one row.
                    result = new MatrixCursor(projection, 1);
                    boolean enabled = BatterySaverPrefs
                            .getBatterySaverState(getContext().getApplicationContext());
                    // The boolean state is stored as an integer, 1 for on and 0 for off.
                    result.addRow(new Object[] { enabled ? 1 : 0 });
                }
            }
        }
        // Null here means the request was rejected; the reason is logged, not returned to the
        // caller.
        return result;
    }
}
