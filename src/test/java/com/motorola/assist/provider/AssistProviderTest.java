/*
 * Tests the assist content provider through a ContentResolver, for the categories, modes, actions
 * and the read-only ranked actions. Each test first calls AppHost.install and relies on the modes
 * and actions it sets up, such as the "work" mode and its ringer action. The keys helper reads
 * only the key column, in cursor order, so both single-row and ordered queries can be compared as
 * lists.
 */
package com.motorola.assist.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.assist.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** content://com.motorola.assist.provider/ categories, modes, actions and actions/ranked. */
@RunWith(RobolectricTestRunner.class)
public class AssistProviderTest {
    /**
     * The resolver is taken when the test object is built; install runs later, inside each test.
     */
    private final ContentResolver resolver = AppHost.app().getContentResolver();

    @Test
    public void queriesAndWritesTheCategoriesModesAndActions() {
        AppHost.install();
        Uri modes = AssistContract.Mode.CONTENT_URI;
        // The mode collection URI reports the directory MIME type.
        assertEquals("vnd.android.cursor.dir/vnd.motorola.assist-mode", resolver.getType(modes));

        // One row by its id.
        Uri work = ContentUris.withAppendedId(modes, ModeModel.get(resolver, "work").getId());
        // The id appended to the URI narrows the query to that one row, so only "work" comes back.
        assertEquals(Arrays.asList("work"), keys(work, null, null, null));

        // Actions ranked by category, mode, then action priority, as the conflict policy reads them.
        assertEquals(Arrays.asList("com.motorola.hanashi.talktome.driving",
                "com.motorola.assist.actions.resumemusic.driving",
                "com.motorola.assist.actions.ringer.meeting"),
                keys(AssistContract.Action.CONTENT_RANKED_URI, "actions.status=?", new String[] { "0" },
                        "categories.priority DESC,modes.priority DESC,actions.priority DESC").subList(0, 3));

        // Writes: an update by id, an insert, a delete.
        ContentValues values = new ContentValues();
        values.put("status", 1);
        // The id and the selection status=0 must both match, so the single updated row shows that
        // "work" started at status 0.
        assertEquals(1, resolver.update(work, values, "status=?", new String[] { "0" }));
        assertEquals(1, ModeModel.get(resolver, "work").getStatus());

        values = new ContentValues();
        values.put("key", "errands");
        values.put("category_key", "location");
        values.put("priority", 0);
        // insert returns the new row's URI, which is used both to read the row back and to delete
        // it.
        Uri errands = resolver.insert(modes, values);
        assertEquals(Arrays.asList("errands"), keys(errands, null, null, null));
        assertEquals(1, resolver.delete(errands, null, null));
        assertNull(ModeModel.get(resolver, "errands"));
    }

    @Test
    public void rowsKeepToTheirModesAndCategoriesAndRankedIsReadOnly() {
        AppHost.install();
        // A mode of no known category is refused.
        ContentValues values = new ContentValues();
        values.put("key", "gym");
        values.put("category_key", "sport");
        // A mode whose category_key names no category is refused with a null URI, not an
        // exception.
        assertNull(resolver.insert(AssistContract.Mode.CONTENT_URI, values));

        // Removing a mode removes its actions.
        resolver.delete(AssistContract.Mode.CONTENT_URI, "key=?", new String[] { "work" });
        // Deleting the "work" mode by key also removes its ringer action.
        assertNull(ActionModel.get(resolver, "com.motorola.assist.actions.ringer.work"));

        try {
            // A write to the ranked URI must throw IllegalArgumentException; fail runs only if it
            // does not, and the empty catch is the passing path.
            resolver.update(AssistContract.Action.CONTENT_RANKED_URI, new ContentValues(), null, null);
            fail("actions/ranked took a write");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Returns each row's key in the order the cursor gives them, or an empty list when there are
     * no rows; the cursor is closed on exit.
     */
    private List<String> keys(Uri uri, String selection, String[] args, String order) {
        List<String> keys = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[] { "key" }, selection, args, order)) {
            while (c.moveToNext()) {
                keys.add(c.getString(0));
            }
        }
        return keys;
    }
}
