package com.motorola.assist.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.location.google.SphericalUtil;
import com.motorola.assist.ui.screens.GpsOffActivity;
import com.motorola.assist.ui.screens.LocationPickerActivity;
import com.motorola.assist.ui.screens.SettingActivity;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** The location picker, from the home card and from settings, as a new user meets it. */
@RunWith(RobolectricTestRunner.class)
public class LocationPickerTest {
    private static final String MAPLE_STREET = "12 Maple Street, Springfield, IL 62701, USA";
    private static final String MAPLE_PARK = "Maple Park, Springfield, IL 62704, USA";
    private static final String OAK_STREET = "300 Oak Street, Springfield, IL 62701, USA";
    private static final String OFFICE_PARK = "Lincoln Office Park, 2 Main Street, Springfield, IL 62701, USA";

    @Before
    public void setUp() {
        AppHost.install();
        User.locationOn();
    }

    // The home card's button opens the picker at the device's place; typing lists the matching
    // places and picking one moves the map there; Set stores it in the engine, the card and the
    // settings row show it; Remove in the picker's menu clears it.
    @Test
    public void homeCardSetsAndRemovesHome() {
        Activity cards = Places.startOptedIn();
        Activity picker = homePickerAtMapleStreet(cards);
        AutoCompleteTextView search = picker.findViewById(R.id.location_autocomplete);

        Places.type(search, "maple");
        ListView suggestions = Places.suggestions(search);
        assertEquals(3, suggestions.getCount());
        Places.pick(suggestions, MAPLE_PARK);
        Places.await("the map at the picked place", () -> near(map(picker).getCameraPosition().target, 39.7950, -89.6520));
        Places.await("Set enabled", picker.findViewById(R.id.location_setas_button)::isEnabled);
        assertEquals(MAPLE_PARK, search.getText().toString());

        User.click(picker, R.string.picker_set_home_location);
        assertTrue(picker.isFinishing());
        assertEquals(MAPLE_PARK, Places.engineRow(Places.HOME)[0]);
        assertEquals("USER_SET", Places.engineRow(Places.HOME)[4]);

        Activity next = User.start();
        Button button = next.findViewById(R.id.set_location_button);
        Places.await("the card's label", () -> "Maple Park".equals(button.getText().toString()));
        shadowOf(next).clickMenuItem(R.id.menu_settings);
        Activity settings = AppHost.follow(next);
        assertTrue(settings instanceof SettingActivity);
        // The settings row shows the whole address (PrefLocation reads the long label).
        Places.await("the settings row", () -> MAPLE_PARK.equals(Places.rowSummary(settings, "Home")));

        User.openCard(next, R.string.title_home);
        Activity again = User.click(next, "Maple Park");
        // The picker's menu, as the platform builds it once the stored place is shown.
        Places.await("the stored place", () -> MAPLE_PARK.equals(
                ((AutoCompleteTextView) again.findViewById(R.id.location_autocomplete)).getText().toString()));
        Menu menu = new RoboMenu(again);
        assertTrue(again.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_remove_location));
        shadowOf(again).clickMenuItem(R.id.action_remove_location);
        Places.await("removed", () -> Places.engineRow(Places.HOME) == null);
        assertTrue(again.isFinishing());
        Button cleared = User.start().findViewById(R.id.set_location_button);
        Places.await("the card's button", () -> cards.getString(R.string.set_home_location)
                .equals(cleared.getText().toString()));
    }

    // Panning shows the address under the pin; the current-location button moves the map back to
    // the device; the radius slider resizes the circle, and Set stores the radius.
    @Test
    public void panCurrentLocationAndRadius() {
        Activity picker = homePickerAtMapleStreet(Places.startOptedIn());
        AutoCompleteTextView search = picker.findViewById(R.id.location_autocomplete);

        // The finger moves the map left, so the pin points east of Maple Street.
        Places.drag(mapSurface(picker), -200, 0);
        Places.await("the address under the pin", () -> OAK_STREET.equals(search.getText().toString()));

        // The current-location button brings the map back to the device.
        picker.findViewById(R.id.location_current_button).performClick();
        Places.placeDevice(39.7991, -89.6441);
        Places.await("the map at the device", () -> near(map(picker).getCameraPosition().target, 39.7991, -89.6441));
        Places.await("the device's address again", () -> MAPLE_STREET.equals(search.getText().toString()));

        picker.findViewById(R.id.location_show_radius).performClick();
        SeekBar slider = picker.findViewById(R.id.location_radius_seeker);
        assertEquals(View.VISIBLE, slider.getVisibility());
        View circle = picker.findViewById(R.id.location_circle);
        // The map zooms in to fit the range, with the circle across the default radius.
        Places.await("the range shown", () -> map(picker).getCameraPosition().zoom > 16
                && Math.abs(circleMetres(picker, circle) - 2 * 50) < 5);
        Places.drag(slider, slider.getWidth(), 0);
        Places.await("the largest radius", () -> Math.abs(circleMetres(picker, circle) - 2 * 250) < 10);

        User.click(picker, R.string.picker_set_home_location);
        assertEquals(MAPLE_STREET, Places.engineRow(Places.HOME)[0]);
        assertEquals(250.0, Double.parseDouble(Places.engineRow(Places.HOME)[3]), 0.01);
    }

    // The work row of settings opens the picker for work; Set stores work, and the row shows it.
    @Test
    public void settingsRowSetsWork() {
        Activity cards = Places.startOptedIn();
        shadowOf(cards).clickMenuItem(R.id.menu_settings);
        Activity settings = AppHost.follow(cards);
        Activity picker = User.clickRow(settings, R.string.title_work);
        assertTrue(picker instanceof LocationPickerActivity);
        assertTrue(AppHost.visibleTexts(picker.getWindow().getDecorView()).contains(cards.getString(R.string.picker_title_work)));
        deviceAtMapleStreet(picker);
        AutoCompleteTextView search = picker.findViewById(R.id.location_autocomplete);

        Places.type(search, "office");
        Places.pick(Places.suggestions(search), OFFICE_PARK);
        Places.await("Set enabled", picker.findViewById(R.id.location_setas_button)::isEnabled);
        User.click(picker, R.string.picker_set_work_location);

        assertEquals(OFFICE_PARK, Places.engineRow(Places.WORK)[0]);
        assertNull(Places.engineRow(Places.HOME));
        Places.await("the work row", () -> OFFICE_PARK.equals(Places.rowSummary(settings, "Work")));
    }

    // The keyboard's search key finds the place for the typed name and moves the map there; a
    // name the service doesn't know leaves the text and keeps Set off; the same place searched
    // again leaves a pan working; Cancel stores nothing.
    @Test
    public void keyboardSearch() {
        Activity picker = homePickerAtMapleStreet(Places.startOptedIn());
        AutoCompleteTextView search = picker.findViewById(R.id.location_autocomplete);
        View set = picker.findViewById(R.id.location_setas_button);

        Places.type(search, "oak street");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Places.await("the map at Oak Street", () -> near(map(picker).getCameraPosition().target, 39.7985, -89.6395));
        Places.await("Set enabled", set::isEnabled);

        Places.type(search, "atlantis");
        assertFalse(set.isEnabled());
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.passTime(1000);
        assertEquals("atlantis", search.getText().toString());
        assertFalse(set.isEnabled());
        assertTrue(near(map(picker).getCameraPosition().target, 39.7985, -89.6395));

        // Searching the place the map already shows moves nothing; a pan then shows the address
        // under the pin.
        Places.type(search, "oak street");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Places.await("Set enabled", set::isEnabled);
        Places.drag(mapSurface(picker), 200, 0);
        Places.await("the address under the pin", () -> MAPLE_STREET.equals(search.getText().toString()));

        User.click(picker, android.R.string.cancel);
        assertTrue(picker.isFinishing());
        assertNull(Places.engineRow(Places.HOME));
    }

    // Completing a place known only by its address looks up its position.
    @Test
    public void aPlaceNamedAloneIsCompletedWithItsPosition() {
        LocationObjects.LocationData named = new LocationObjects.LocationData(LocationObjects.LocationConfig.HOME);
        named.label = OAK_STREET;
        LocationObjects.LocationData[] completed = new LocationObjects.LocationData[1];
        new LocationAutoComplete(AppHost.app(), named).startCompletion(data -> completed[0] = data);
        Places.await("the completed place", () -> completed[0] != null);
        assertEquals(OAK_STREET, completed[0].label);
        assertEquals(new LatLng(39.7985, -89.6395), completed[0].latLng);
    }

    // Without high-accuracy location the picker opens the warning first; back on the picker still
    // without it, the picker closes.
    @Test
    public void withoutHighAccuracyThePickerWarnsThenCloses() {
        Activity cards = Places.startOptedIn();
        User.openCard(cards, R.string.title_home);
        Places.networkLocation(false);

        User.find(cards.getWindow().getDecorView(), cards.getString(R.string.set_home_location)).performClick();
        ActivityController<LocationPickerActivity> picker = AppHost.opened(cards, LocationPickerActivity.class);
        Intent warning = shadowOf(picker.get()).getNextStartedActivity();
        assertEquals(GpsOffActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals("home", warning.getStringExtra(GpsOffActivity.EXTRA_KEY));
        assertFalse(picker.get().isFinishing());

        picker.pause().resume();
        assertTrue(picker.get().isFinishing());
    }

    /** The home card's button opens the picker, and the device's gps finds it at Maple Street. */
    private static Activity homePickerAtMapleStreet(Activity cards) {
        User.openCard(cards, R.string.title_home);
        Activity picker = User.click(cards, R.string.set_home_location);
        deviceAtMapleStreet(picker);
        return picker;
    }

    /** The device's gps finds it at Maple Street: the picker shows the address. */
    private static void deviceAtMapleStreet(Activity picker) {
        AutoCompleteTextView search = picker.findViewById(R.id.location_autocomplete);
        Places.placeDevice(39.7991, -89.6441);
        Places.await("the device's address", () -> MAPLE_STREET.equals(search.getText().toString()));
    }

    private static boolean near(LatLng latLng, double latitude, double longitude) {
        return Math.abs(latLng.latitude - latitude) < 1e-4 && Math.abs(latLng.longitude - longitude) < 1e-4;
    }

    private static GoogleMap map(Activity picker) {
        return ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static View mapSurface(Activity picker) {
        return ((ViewGroup) picker.getFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(0);
    }

    /** The circle's width in metres on the map. */
    private static double circleMetres(Activity picker, View circle) {
        VisibleRegion region = map(picker).getProjection().getVisibleRegion();
        double metresPerPixel = SphericalUtil.computeDistanceBetween(region.farLeft, region.farRight)
                / mapSurface(picker).getWidth();
        return circle.getLayoutParams().width * metresPerPixel;
    }
}
