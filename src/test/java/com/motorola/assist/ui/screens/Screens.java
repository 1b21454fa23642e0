package com.motorola.assist.ui.screens;

import android.app.Activity;
import android.view.View;

import com.motorola.assist.AppHost;
import com.motorola.assist.ui.preference.Prefs;

/** What the onboarding tests read and set around the screens. */
final class Screens {

    private Screens() {
    }

    /** Whether the view with this id is shown. */
    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What the engine stores once the context engine tells it whether driving is supported. */
    static void setDriveSupported(boolean supported) {
        Prefs.getPreferences(AppHost.app()).edit().putBoolean("drive_supported", supported).commit();
    }
}
