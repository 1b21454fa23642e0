package com.motorola.assist.ui.screens;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.assist.AppHost;
import com.motorola.assist.ui.preference.Prefs;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Drives the onboarding screens as a user does: starts the app, clicks the views shown. */
final class Screens {

    private Screens() {
    }

    /** The host's stand-ins and the application's start. */
    static void install() {
        AppHost.install();
        AppHost.settle();
    }

    /** The launcher's intent for MainActivity. */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Starts the app from its launcher and returns the screen it leads to. */
    static Activity start() {
        return AppHost.launch(MainActivity.class, launcher());
    }

    /** Clicks the visible view that shows the given text, then returns the screen on top. */
    static Activity click(Activity screen, int textRes) {
        View view = find(screen.getWindow().getDecorView(), screen.getString(textRes));
        assertNotNull("no view shows: " + screen.getString(textRes), view);
        view.performClick();
        AppHost.settle();
        return AppHost.follow(screen);
    }

    /** Whether the view with this id is shown. */
    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What the engine stores once the context engine tells it whether driving is supported. */
    static void setDriveSupported(boolean supported) {
        Prefs.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("drive_supported", supported).commit();
    }

    /** The broadcasts sent so far with this action. */
    static List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
