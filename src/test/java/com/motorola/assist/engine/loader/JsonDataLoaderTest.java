/*
 * Checks when the app's start service loads the bundled JSON data into the provider, and how one
 * action object is parsed. The first test installs the app and reads the Category, Mode and Action
 * tables through the content resolver. It then deletes one action row and starts the service
 * twice: first with the stored loader version unchanged, which must leave the row missing, then
 * with that version set to 0, which must load the file again. The second test parses one object
 * with ActionJsonHelper directly.
 */
package com.motorola.assist.engine.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.JsonReader;

import com.motorola.assist.AppHost;
import com.motorola.assist.AssistApplication;
import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.ui.preference.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The first start loads assets/assist_init_data.json; later starts load only a newer one. */
@RunWith(RobolectricTestRunner.class)
public class JsonDataLoaderTest {
    private static final String RINGER_WORK = "com.motorola.assist.actions.ringer.work";

    private final ContentResolver resolver = AppHost.app().getContentResolver();

    @Test
    public void firstStartLoadsTheDataFileAndLaterStartsOnlyANewerOne() {
        AppHost.install();
        // rows renders each row as key=status in _id order, so these lists pin both the contents
        // and the order in which the file inserted them.
        assertEquals(Arrays.asList("activity=2", "location=2"), rows(AssistContract.Category.CONTENT_URI));
        assertEquals(Arrays.asList("driving=0", "meeting=0", "sleep=0", "home=0", "work=0"),
                rows(AssistContract.Mode.CONTENT_URI));
        assertEquals(Arrays.asList("com.motorola.hanashi.talktome.driving=0",
                "com.motorola.assist.actions.resumemusic.driving=0",
                "com.motorola.assist.actions.ringer.meeting=0",
                "com.motorola.assist.actions.autosms.meeting=0",
                "com.motorola.assist.actions.ringer.sleep=0",
                "com.motorola.assist.actions.lightpulse.sleep=0",
                "com.motorola.hanashi.talktome.home=0",
                "com.motorola.assist.actions.unlock.home=0",
                RINGER_WORK + "=0"), rows(AssistContract.Action.CONTENT_URI));

        // A later start with the same file leaves the rows as they are.
        resolver.delete(AssistContract.Action.CONTENT_URI, "key=?", new String[] { RINGER_WORK });
        // The deleted work ringer row serves as a marker: if a start with the same file reloaded
        // it, the row would come back and the next assert would fail.
        startAgain();
        assertNull(ActionModel.get(resolver, RINGER_WORK));

        // The rows came from an older file: the next start loads this one.
        Prefs.getPreferences(AppHost.app()).edit().putInt("json_action_loader_version", 0).commit();
        // With 0 stored as json_action_loader_version, this start reloads the file; the count of 9
        // shows the deleted row restored and no other row doubled.
        startAgain();
        assertNotNull(ActionModel.get(resolver, RINGER_WORK));
        assertEquals(9, rows(AssistContract.Action.CONTENT_URI).size());
    }

    /** The fields of an action object may come in any order, its key among them. */
    @Test
    public void anActionWhoseKeyComesLastLoadsWhole() throws IOException {
        // The key comes after type and mode_key, so loadSingleItem has to keep the fields it read
        // before the key rather than drop them.
        ActionModel model = ActionJsonHelper.newInstance(AppHost.app()).loadSingleItem(new JsonReader(
                new StringReader("{\"type\": \"ringer\", \"mode_key\": \"work\", \"key\": \"" + RINGER_WORK + "\"}")));
        assertEquals(RINGER_WORK, model.getKey());
        assertEquals("ringer", model.getType());
        assertEquals("work", model.getModeKey());
    }

    /** The next process start sends APP_STARTED again, as AssistApplication does. */
    private static void startAgain() {
        // setPackage makes the intent explicit, which startService requires on recent Android
        // versions; settle then runs the service's work.
        AppHost.app().startService(new Intent(AssistApplication.ACTION_APP_STARTED)
                .setPackage(AppHost.app().getPackageName()));
        AppHost.settle();
    }

    private List<String> rows(Uri uri) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor when the loop ends or throws; columns 0 and 1 are
        // key and status, as projected.
        try (Cursor c = resolver.query(uri, new String[] { "key", "status" }, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "=" + c.getInt(1));
            }
        }
        return rows;
    }
}
