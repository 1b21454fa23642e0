package com.motorola.assist.external;

import static com.motorola.assist.engine.EngineRun.actionStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.location.LocationClientProxy;
import com.motorola.assist.location.LocationObjects.LocationConfig;
import com.motorola.assist.location.LocationObjects.LocationData;
import com.motorola.context.ContextEngineProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * When the context engine's data is cleared (its CLEAR_DATA, or the system's
 * PACKAGE_DATA_CLEARED for it), the app drops the places it had from it and disables the unlock
 * action.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistClearDataReceiverTest {
    private static final String UNLOCK_HOME = "com.motorola.assist.actions.unlock.home";

    /** The learned home places the app reports, latest last (null: none). */
    private final List<String> mHomes = new ArrayList<>();

    @Test
    public void theEngineClearingItsDataDropsItsPlacesAndTheUnlockAction() throws InterruptedException {
        ContextEngineProvider engine = startWithALearnedHome();
        engine.clearData();
        AppHost.settle();
        awaitHomes(2);
        assertNull("the learned home is gone", mHomes.get(1));
        assertEquals(1, actionStatus(UNLOCK_HOME));
    }

    @Test
    public void theSystemClearingTheEnginesDataDoesTheSame() throws InterruptedException {
        startWithALearnedHome();
        AppHost.deliver(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:com.example.notes")));
        assertEquals(2, actionStatus(UNLOCK_HOME));

        AppHost.deliver(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:com.motorola.context")));
        awaitHomes(2);
        assertNull(mHomes.get(mHomes.size() - 1));
        assertEquals(1, actionStatus(UNLOCK_HOME));
    }

    /**
     * The app is set up with the unlock action on, and shows the home place the engine has
     * learned.
     */
    private ContextEngineProvider startWithALearnedHome() throws InterruptedException {
        AppHost.install();
        User.optIn();
        EngineRun.enable(UNLOCK_HOME);
        assertEquals(2, actionStatus(UNLOCK_HOME));

        ContextEngineProvider engine = ContextEngineProvider.get(AppHost.app());
        engine.addLearnedLocation("Geofence=Home;Version=1.0", "1 Main Street", 41.88, -87.63, 100f);
        LocationClientProxy.getInstance(AppHost.app()).requestLearnedLocationUpdates(LocationConfig.HOME,
                new LocationClientProxy.LocationListener() {
                    @Override
                    public void onResult(LocationData data) {
                        mHomes.add(data == null ? null : data.label);
                    }
                });
        awaitHomes(1);
        assertEquals("1 Main Street", mHomes.get(0));
        return engine;
    }

    /** The location queries run on a worker thread: waits for their answers to reach the app. */
    private void awaitHomes(int count) throws InterruptedException {
        for (int i = 0; i < 500 && mHomes.size() < count; i++) {
            AppHost.settle();
            Thread.sleep(5);
        }
        assertTrue("answers: " + mHomes, mHomes.size() >= count);
    }
}
