/*
 * Fakes music players on the device through Robolectric's ShadowPackageManager and reads back what
 * the app did to them. install registers a package with a launcher activity and a media-button
 * receiver that share one ApplicationInfo. opened drains the shadow's queue of started activities,
 * and playKeys counts the media-button broadcasts that AppHost recorded. Because opened consumes
 * what it reads, a call before the step under test clears any earlier starts.
 */
package com.motorola.assist.actions.resumemusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;

import com.motorola.assist.AppHost;

import org.robolectric.shadows.ShadowPackageManager;

/** Music players on the device, and what the app asked of them. */
final class MusicApps {

    private MusicApps() {
    }

    /** A player: a launcher activity and a media button receiver, both under its label. */
    static void install(String pkg, String label) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        // Component names are the package plus a fixed suffix, so com.example.radio gives
        // com.example.radio.Player and com.example.radio.MediaButtonReceiver.
        ActivityInfo player = component(app, pkg + ".Player", label);
        ActivityInfo buttons = component(app, pkg + ".MediaButtonReceiver", label);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        ShadowPackageManager packages = shadowOf(AppHost.app().getPackageManager());
        packages.installPackage(info);
        packages.addOrUpdateActivity(player);
        packages.addOrUpdateReceiver(buttons);
        // Registering the activity does not make it match intents; this MAIN/LAUNCHER filter lets
        // queries for launchable apps find it, and the receiver gets a MEDIA_BUTTON filter in the
        // same way.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(new ComponentName(pkg, player.name), launcher);
        packages.addIntentFilterForReceiver(new ComponentName(pkg, buttons.name),
                new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
    }

    private static ActivityInfo component(ApplicationInfo app, String name, String label) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.packageName;
        info.name = name;
        info.nonLocalizedLabel = label;
        info.applicationInfo = app;
        info.exported = true;
        return info;
    }

    /** The package of the last app the app opened since the last call, or null. */
    static String opened() {
        String pkg = null;
        Intent started;
        // Each getNextStartedActivity call removes one intent, so the loop empties the queue and
        // keeps the last one's package. An intent without a component falls back to its target
        // package.
        while ((started = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            pkg = started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage();
        }
        // Null when nothing was started since the previous drain.
        return pkg;
    }

    /** The play keys sent to a package so far. */
    static int playKeys(String pkg) {
        int keys = 0;
        for (Intent sent : AppHost.broadcasts(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only ACTION_DOWN events of KEYCODE_MEDIA_PLAY sent with setPackage to this package
            // count. Key-up events, other keys and broadcasts with no key event are skipped.
            if (pkg.equals(sent.getPackage()) && key != null && key.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
                    && key.getAction() == KeyEvent.ACTION_DOWN) {
                keys++;
            }
        }
        return keys;
    }
}
