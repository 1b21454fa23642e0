package com.motorola.assist;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would, in Robolectric: the host's stand-ins are registered, the
 * application starts (AssistApplication sends APP_STARTED to AssistService), the launcher opens
 * MainActivity, and the screen it leads to is printed with its visible texts.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHost.install();
        Activity shown = User.start();
        System.out.println("Screen: " + shown.getClass().getName());
        for (String text : AppHost.visibleTexts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
