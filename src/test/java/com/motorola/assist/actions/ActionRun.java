package com.motorola.assist.actions;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.assist.AppHost;
import com.motorola.assist.engine.mode.activity.sleep.SleepContextEventUtils;
import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.ModeModel;
import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.assist.ui.views.ExpandablePanel;
import com.motorola.assist.utils.ActionHelper;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/**
 * A run of the app for the action tests, as a new user and the platform make it: the app started
 * from its launcher and opted in, actions ticked as their card does, the contexts that make a mode
 * active (the context engine, the sleep hours), and the outside broadcasts (phone, ringer)
 * delivered as the platform delivers them.
 */
public final class ActionRun {
    public static final String CONFIG_HOME = "Geofence=Home;Version=1.0";
    public static final String CONFIG_WORK = "Geofence=Work;Version=1.0";

    private ActionRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher and opts in, as a new user does on the first screens. */
    public static void startOptedIn() {
        AppHost.install();
        AppHost.settle();
        Activity intro = AppHost.launch(MainActivity.class, launcher());
        Activity optIn = click(intro, app().getString(R.string.intro_next));
        click(optIn, app().getString(R.string.optin_yes));
    }

    /** Ticks an action: the card asks the engine to enable it. */
    public static void enable(String actionKey) {
        ActionHelper.enableAction(app(), actionKey);
        AppHost.settle();
    }

    public static int modeStatus(String modeKey) {
        return ModeModel.get(app().getContentResolver(), modeKey).getStatus();
    }

    public static int actionStatus(String actionKey) {
        return ActionModel.get(app().getContentResolver(), actionKey).getStatus();
    }

    /** The context engine reports a state of a publisher (config null) or of a geofence config. */
    public static void context(String publisher, String config, String state) {
        ContextEngineProvider.get(app()).reportState(publisher, config, state, null);
        AppHost.settle();
    }

    /**
     * The user sets the sleep hours from minutes before now to minutes after now, as the sleep
     * card's pickers do.
     */
    public static void sleepHours(int startMinutesFromNow, int endMinutesFromNow) {
        setSleepTime(startMinutesFromNow, SleepContextEventUtils.TimeFrame.START);
        setSleepTime(endMinutesFromNow, SleepContextEventUtils.TimeFrame.END);
        AppHost.settle();
    }

    private static void setSleepTime(int minutesFromNow, SleepContextEventUtils.TimeFrame frame) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutesFromNow);
        SleepContextEventUtils.setTime(app(), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), frame);
    }

    /**
     * A broadcast from outside the app, handed as the platform hands it: to a new instance of each
     * manifest receiver that takes it and is enabled now (Robolectric's own delivery ignores the
     * enabled state); then the work it starts runs.
     */
    public static void broadcast(Intent intent) {
        for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                BroadcastReceiver receiver = Class.forName(info.activityInfo.name)
                        .asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance();
                receiver.onReceive(app(), new Intent(intent));
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
        }
        AppHost.settle();
    }

    /** The phone's call state changes, as telephony broadcasts it. */
    public static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        broadcast(intent);
    }

    /** A call that rings and stops unanswered. */
    public static void missedCall(String number) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    public static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    /** The audio service's broadcast of a ringer mode change (the last one it made). */
    public static void ringerChanged() {
        broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, audio().getRingerMode()));
    }

    /** High-accuracy location on (GPS and network), which the location cards ask for. */
    public static void locationOn() {
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * The cards screen, from the launcher, with the card of a mode open: a tap on its title opens
     * it, unless it opened by itself (its mode is active).
     */
    public static Activity openCard(int titleRes) {
        Activity cards = AppHost.launch(MainActivity.class, launcher());
        View title = find(cards.getWindow().getDecorView(), cards.getString(titleRes));
        assertNotNull("no card: " + cards.getString(titleRes), title);
        View panel = title;
        while (!(panel instanceof ExpandablePanel)) {
            panel = (View) panel.getParent();
        }
        return ((ExpandablePanel) panel).isExpanded() ? cards : click(cards, cards.getString(titleRes));
    }

    /** The user taps the view tagged with an action key (its checkbox or its config button). */
    public static void tapAction(Activity cards, Class<? extends View> type, String actionKey) {
        View view = findTagged(cards.getWindow().getDecorView(), type, actionKey);
        assertNotNull("no " + type.getSimpleName() + " for " + actionKey, view);
        assertTrue(actionKey + " not shown", view.isShown());
        view.performClick();
        AppHost.settle();
    }

    /** The screen the last tap opened, brought up as the platform does. */
    public static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened from " + from, next);
        ComponentName component = next.resolveActivity(from.getPackageManager());
        assertTrue(next + " opens " + component, component != null && type.getName().equals(component.getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, next.setComponent(component)).setup();
        AppHost.settle();
        return controller;
    }

    /** Clicks the visible view that shows a text, as a user does, and returns the screen on top. */
    public static Activity click(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull("no view shows: " + text, view);
        // The tap lands on the view, or on the clickable view that holds it.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue("nothing takes a tap on: " + text, view.performClick());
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

    private static View findTagged(View view, Class<? extends View> type, String tag) {
        if (type.isInstance(view) && tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTagged(group.getChildAt(i), type, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
