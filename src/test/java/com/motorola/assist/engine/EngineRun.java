package com.motorola.assist.engine;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.assist.AppHost;
import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.ModeModel;
import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.assist.utils.ActionHelper;
import com.motorola.hanashi.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * What the engine tests do around the app, as the platform, the user and the other apps do on a
 * device: start the app, opt in on its screens, tick an action, deliver outside broadcasts, fire
 * alarms, and read the states the engine keeps.
 */
public final class EngineRun {
    private static final TimeZone ZONE = TimeZone.getDefault();

    private EngineRun() {
    }

    /**
     * The device's local clock reads this time of day (to the minute). The hours the engine reads
     * are local ones: a zone that puts local time there stands in for the hours passing, as the
     * test can't move the clock the engine reads.
     */
    public static void clockAt(int hour, int minute) {
        long utcMinute = System.currentTimeMillis() / 60000L % 1440L;
        long offset = Math.floorMod(hour * 60L + minute - utcMinute, 1440L);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000L), "clock"));
    }

    /** Puts the device's zone back. */
    public static void restoreClock() {
        TimeZone.setDefault(ZONE);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host's stand-ins and the application's start (APP_STARTED loads the data file). */
    public static void start() {
        AppHost.install();
        AppHost.settle();
    }

    /** Opens the app from the launcher and says yes on the opt-in screen. */
    public static void optIn() {
        Activity intro = AppHost.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity optIn = click(intro, R.string.intro_next);
        click(optIn, R.string.optin_yes);
    }

    /** Ticks or unticks an action, as its card does. */
    public static void enable(String actionKey) {
        ActionHelper.enableAction(app(), actionKey);
        AppHost.settle();
    }

    public static void disable(String actionKey) {
        ActionHelper.disableAction(app(), actionKey);
        AppHost.settle();
    }

    public static int modeStatus(String modeKey) {
        return ModeModel.get(app().getContentResolver(), modeKey).getStatus();
    }

    public static String modeToken(String modeKey) {
        return ModeModel.get(app().getContentResolver(), modeKey).getToken();
    }

    public static int actionStatus(String actionKey) {
        return ActionModel.get(app().getContentResolver(), actionKey).getStatus();
    }

    /**
     * A broadcast from the platform or another app, handed as the platform hands it: a new
     * instance of each manifest receiver that takes it, is enabled at that moment and whose
     * permission the sender holds (Robolectric's own delivery checks neither).
     */
    public static void deliver(Intent intent) {
        Application app = app();
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            String permission = info.activityInfo.permission;
            if (permission != null
                    && app.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            try {
                BroadcastReceiver receiver = Class.forName(info.activityInfo.name)
                        .asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
                receiver.onReceive(app, new Intent(intent));
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
        }
        AppHost.settle();
    }

    /** The pending alarm whose broadcast has this action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm manager fires the pending alarm with this action. */
    public static void fireAlarm(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
        assertNotNull("no alarm for " + action, alarm);
        alarms().fireAlarm(alarm);
        AppHost.settle();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static Activity click(Activity screen, int textRes) {
        View view = find(screen.getWindow().getDecorView(), screen.getString(textRes));
        assertNotNull("no view shows: " + screen.getString(textRes), view);
        view.performClick();
        AppHost.settle();
        return AppHost.follow(screen);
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
