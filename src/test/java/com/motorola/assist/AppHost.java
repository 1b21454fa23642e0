package com.motorola.assist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a run, which Android and the other apps play on a device: the stand-ins of
 * the other apps and servers, services started and handed their intents, loopers run, and the
 * activity that a screen opens brought up.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Registers the stand-ins of the other apps and servers that the app talks to. */
    public static void install() {
        // issue 3: context engine
        {
            com.motorola.context.ContextEngineProvider engine = Robolectric.setupContentProvider(
                    com.motorola.context.ContextEngineProvider.class,
                    com.motorola.context.ContextEngineProvider.AUTHORITY);
            // Registered under the engine's permission, as the engine guards its receiver: the app
            // sends its requests with that permission.
            RuntimeEnvironment.getApplication().registerReceiver(
                    new com.motorola.context.ContextEngineRequestReceiver(engine),
                    new android.content.IntentFilter(com.motorola.context.ContextEngineRequestReceiver.ACTION_REQUEST),
                    com.motorola.context.ContextEngineProvider.PERMISSION, null,
                    android.content.Context.RECEIVER_EXPORTED);
        }
        // end issue 3

        // issue 4: authentication service
        // end issue 4

        // issue 6: maps web service and account service
        // end issue 6

        // issue 7: talk-to-me hosts
        // end issue 7
    }

    /**
     * Does what the platform does with pending work: starts each service that was asked for and
     * hands it its intent, and runs every looper, until nothing is left.
     */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(app, intent);
                busy = true;
            }
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                ShadowLooper shadow = shadowOf(looper);
                if (!shadow.isIdle()) {
                    shadow.idle();
                    busy = true;
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    private static void startService(Application app, Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        try {
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException ex) {
            // Another app's service: nothing here plays it.
        }
    }

    /** Launches an activity as the launcher does, then brings up the activities it opens. */
    public static Activity launch(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return follow(controller.get());
    }

    /**
     * Brings up each activity that the given one opens in turn, and returns the one that stays on
     * screen.
     */
    public static Activity follow(Activity activity) {
        Activity shown = activity;
        Intent next;
        while ((next = shadowOf(shown).getNextStartedActivity()) != null) {
            ComponentName component = next.resolveActivity(shown.getPackageManager());
            if (component == null || !component.getPackageName().equals(shown.getPackageName())) {
                break;
            }
            try {
                Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
                next.setComponent(component);
                shown = Robolectric.buildActivity(cls, next).setup().get();
                settle();
            } catch (ClassNotFoundException ex) {
                break;
            }
        }
        return shown;
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
