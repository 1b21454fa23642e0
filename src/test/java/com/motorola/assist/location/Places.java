package com.motorola.assist.location;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.hanashi.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the location screens as a user does beyond the shared steps: types into the picker's
 * search, pans its map; places the device, and reads the engine's rows and the settings rows.
 */
final class Places {
    static final String HOME = "Geofence=Home;Version=1.0";
    static final String WORK = "Geofence=Work;Version=1.0";

    private static final Uri LOCATION_ROWS =
            Uri.parse("content://com.motorola.context.provider/com.motorola.context.publisher.location");

    private Places() {
    }

    /** Turns the network location provider on or off, as the user does in the device's settings. */
    static void networkLocation(boolean on) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        AppHost.settle();
    }

    /** A new user's start: intro, opt-in, and the device-id screen left for now; the cards show. */
    static Activity startOptedIn() {
        return User.click(User.optIn(), R.string.moto_login_no);
    }

    /** The summary of the settings row with the given title. */
    static String rowSummary(Activity settings, String title) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (User.find(row, title) != null) {
                return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
            }
        }
        throw new AssertionError("no row: " + title);
    }

    /** The device's location fix, now, as its gps reports it. */
    static void placeDevice(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10f);
        // The app reads the wall clock to tell a fresh fix (Robolectric does not instrument it).
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(fix);
    }

    /** Types text into a search field as the keyboard does. */
    static void type(AutoCompleteTextView field, String text) {
        field.performClick();
        field.setText(text);
        AppHost.settle();
    }

    /**
     * Waits for the field's suggestions and returns the list that shows them. Robolectric keeps an
     * activity's window hidden to its views, so the field never opens its list itself: the host
     * opens and lays it out, as the platform would once the suggestions came.
     */
    static ListView suggestions(AutoCompleteTextView field) {
        await("suggestions", () -> field.getAdapter() != null && !field.getAdapter().isEmpty());
        field.showDropDown();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(field.getContext()
                .getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            ListView list = findList(windows.get(i));
            if (list != null) {
                // The platform's layout pass of the list's window, which shows its rows.
                View window = windows.get(i);
                window.measure(View.MeasureSpec.makeMeasureSpec(field.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(field.getRootView().getHeight(), View.MeasureSpec.AT_MOST));
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
                return list;
            }
        }
        throw new AssertionError("no suggestion list");
    }

    /** Taps the suggestion that shows the given text. */
    static void pick(ListView suggestions, String text) {
        for (int i = 0; i < suggestions.getCount(); i++) {
            if (text.equals(suggestions.getItemAtPosition(i))) {
                suggestions.performItemClick(suggestions.getChildAt(i - suggestions.getFirstVisiblePosition()),
                        i, suggestions.getItemIdAtPosition(i));
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no suggestion: " + text);
    }

    /** Drags a finger across the view, from its centre by (dx, dy) pixels, in small moves. */
    static void drag(View view, float dx, float dy) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE,
                    x + dx * step / 10, y + dy * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppHost.settle();
    }

    /**
     * Lets the app work until the condition holds: its worker threads and the local web service
     * answer in real time, and the map's animations take their time on the main looper.
     */
    static void await(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for: " + what);
            }
            AppHost.passTime(50);
            try {
                Thread.sleep(2);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The engine's stored row for a geofence config: address, latitude, longitude, radius, source. */
    static String[] engineRow(String config) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(LOCATION_ROWS,
                new String[] { "address", "latitude", "longitude", "radius", "source" }, config, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4) };
        }
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
