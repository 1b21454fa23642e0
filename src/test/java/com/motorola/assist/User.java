package com.motorola.assist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.assist.ui.views.ExpandablePanel;
import com.motorola.hanashi.R;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * What a user does in these tests: starts the app from the launcher, opts in on the onboarding
 * screens, clicks a view by its text, opens a card, taps a settings row, turns location on, allows
 * or denies permissions. Each click lets a second pass (animations, delayed posts) and returns the
 * screen on top.
 */
public final class User {

    /** The permissions that the app asks the user for at run time. */
    public static final String[] RUNTIME_PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION};

    private User() {
    }

    /** Starts the app from the launcher and returns the screen it leads to. */
    public static Activity start() {
        Activity shown = AppHost.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        AppHost.passTime(1000);
        return shown;
    }

    /**
     * A new user's way in: the app started from the launcher, Next on the intro, Yes on the
     * opt-in. Returns the screen that follows (the device-id screen, with location support).
     */
    public static Activity optIn() {
        return click(click(start(), R.string.intro_next), R.string.optin_yes);
    }

    /** Clicks the visible view that shows the given text, then returns the screen on top. */
    public static Activity click(Activity screen, int textRes) {
        return click(screen, screen.getString(textRes));
    }

    /**
     * Clicks the visible view that shows a text, as a user does: the tap lands on the view, or on
     * the clickable view that holds it. Returns the screen on top.
     */
    public static Activity click(Activity screen, String text) {
        View view = clickable(screen, text);
        boolean taken = view.performClick();
        assertTrue("nothing takes a tap on: " + text, taken || view instanceof Checkable);
        AppHost.passTime(1000);
        return AppHost.follow(screen);
    }

    /** Clicks a view as a user would, then returns the screen on top. */
    public static Activity click(Activity screen, View view) {
        assertNotNull("nothing to click", view);
        view.performClick();
        AppHost.passTime(1000);
        return AppHost.follow(screen);
    }

    /** The view that a tap on the visible text lands on: the text's view or the clickable one around it. */
    public static View clickable(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull("no view shows: " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The visible view under a root that shows the text, or null. */
    public static View find(View view, String text) {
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

    /**
     * Opens the card with this title on the cards screen: a tap on its title, unless it is open
     * already (its mode is active); the info dialog shown the first time is closed. Returns the
     * cards screen.
     */
    public static Activity openCard(Activity cards, int titleRes) {
        View title = find(cards.getWindow().getDecorView(), cards.getString(titleRes));
        assertNotNull("no card: " + cards.getString(titleRes), title);
        View panel = title;
        while (!(panel instanceof ExpandablePanel)) {
            panel = (View) panel.getParent();
        }
        if (!((ExpandablePanel) panel).isExpanded()) {
            click(cards, cards.getString(titleRes));
        }
        Dialog info = ShadowDialog.getLatestDialog();
        if (info != null && info.isShowing()) {
            info.dismiss();
            AppHost.settle();
        }
        return cards;
    }

    /** Taps the row of a settings screen that has the given title, then returns the screen on top. */
    public static Activity clickRow(Activity settings, int titleRes) {
        tapRow(settings, titleRes);
        return AppHost.follow(settings);
    }

    /** Taps the row of a settings screen that has the given title. */
    public static void tapRow(Activity settings, int titleRes) {
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && !(item instanceof PreferenceCategory)
                    && settings.getString(titleRes).contentEquals(((Preference) item).getTitle())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppHost.passTime(1000);
                return;
            }
        }
        throw new AssertionError("no row: " + settings.getString(titleRes));
    }

    /** The user takes these permissions back in the app's settings. */
    public static void deny(String... permissions) {
        shadowOf(AppHost.app()).denyPermissions(permissions);
    }

    /**
     * The user answers the system's permission dialog that the screen asked for: allows each
     * permission, or denies each; the screen hears the answer.
     */
    public static void answerPermissions(Activity screen, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertNotNull("no permission asked for", request);
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(AppHost.app()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AppHost.settle();
    }

    /** Location in high accuracy (gps and network on), as the user sets it in the device's settings. */
    public static void locationOn() {
        LocationManager location = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppHost.settle();
    }
}
