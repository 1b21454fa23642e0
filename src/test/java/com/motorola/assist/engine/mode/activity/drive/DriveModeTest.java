package com.motorola.assist.engine.mode.activity.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.assist.AppHost;
import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.ModeModel;
import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.assist.utils.ActionHelper;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** J9: driving goes active from the context engine's InVehicle and ends on None. */
@RunWith(RobolectricTestRunner.class)
public class DriveModeTest {
    private static final String TALK_TO_ME = "com.motorola.hanashi.talktome.driving";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void inVehicleStartsDrivingAndNoneEndsIt() {
        AppHost.install();
        AppHost.settle();
        Activity intro = AppHost.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity optIn = click(intro, app.getString(R.string.intro_next));
        click(optIn, app.getString(R.string.optin_yes));
        assertEquals("installed from the engine's context_list", 1, modeStatus());

        ActionHelper.enableAction(app, TALK_TO_ME);
        AppHost.settle();
        ContextEngineProvider engine = ContextEngineProvider.get(app);
        assertEquals(2, modeStatus());
        assertEquals(1, engine.getSubscribedConfigs(ContextEngineProvider.PUBLISHER_DRIVE).size());

        report(engine, "InVehicle");
        assertEquals(5, modeStatus());
        assertEquals(5, ActionModel.get(app.getContentResolver(), TALK_TO_ME).getStatus());
        assertTrue(lastTalkToMeStart());

        report(engine, "None");
        assertEquals(2, modeStatus());
        assertEquals(2, ActionModel.get(app.getContentResolver(), TALK_TO_ME).getStatus());
        assertFalse(lastTalkToMeStart());

        // The user stops the drive ("not now"); when it ends, a new one is held back 5 minutes.
        report(engine, "InVehicle");
        app.sendBroadcast(ModeHelper.getDeactivateModeIntent(app, DriveMode.KEY));
        AppHost.settle();
        assertEquals(4, modeStatus());
        report(engine, "None");
        assertEquals(2, modeStatus());
        report(engine, "InVehicle");
        assertEquals("held back", 2, modeStatus());
        // A car dock as the source skips the hold.
        engine.reportState(ContextEngineProvider.PUBLISHER_DRIVE, null, "InVehicle", "docked");
        AppHost.settle();
        assertEquals(5, modeStatus());
    }

    private void report(ContextEngineProvider engine, String state) {
        engine.reportState(ContextEngineProvider.PUBLISHER_DRIVE, null, state, null);
        AppHost.settle();
    }

    private int modeStatus() {
        return ModeModel.get(app.getContentResolver(), DriveMode.KEY).getStatus();
    }

    private boolean lastTalkToMeStart() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.motorola.hanashi.LAUNCH".equals(sent.get(i).getAction())) {
                return sent.get(i).getBooleanExtra("start", false);
            }
        }
        throw new AssertionError("talk-to-me never launched");
    }

    /** Clicks the view showing a text, as a user would, and returns the screen it leads to. */
    private static Activity click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue(text, view != null && view.performClick());
        AppHost.settle();
        return AppHost.follow(activity);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
