/*
 * The tests change system state the app listens to and then read its alert notifications by id:
 * the GPS provider flag with a providers-changed broadcast, a context-engine state report, and the
 * installed version of the context engine package. Each change is followed by AppHost.settle, so
 * receivers finish before the assertions. setUp opts in, turns location on and enables the home
 * talk-to-me action.
 */
package com.motorola.assist.ui.notifications.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.motorola.assist.AppHost;
import com.motorola.assist.User;
import com.motorola.assist.engine.EngineRun;
import com.motorola.assist.external.GpsProvidersChangedReceiver;
import com.motorola.assist.ui.UiHost;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The alerts (GPS off, contextual services update, confirm home), and opt-out clearing them. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    /**
     * Config string of the home geofence; the first test checks that the engine subscribes to it
     * and then reports it as learned under the same string.
     */
    private static final String HOME = "Geofence=Home;Version=1.0";

    private Activity cards;
    private LocationManager location;

    @Before
    public void setUp() {
        cards = UiHost.optInAndStart();
        location = cards.getSystemService(LocationManager.class);
        User.locationOn();
        // After this setup, the first test expects the providers-changed receiver to be enabled
        // and the home geofence to be subscribed.
        EngineRun.enable("com.motorola.hanashi.talktome.home");
    }

    // While home mode listens, location turned off raises the GPS-off alert and turning it on
    // clears it; a home learned by the context engine raises the confirm-home alert; opting out
    // clears them.
    @Test
    public void gpsOffAndConfirmHomeAlertsClearedOnOptOut() {
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, AppHost.componentState(GpsProvidersChangedReceiver.class));
        // Turning GPS off raises alert 300 with the GPS-off title, and turning it back on clears
        // it.
        providers(false);
        Notification gpsOff = alert(300);
        assertNotNull(gpsOff);
        assertEquals(cards.getString(R.string.location_gps_is_off_title), shadowOf(gpsOff).getContentTitle().toString());
        providers(true);
        assertNull(alert(300));

        assertTrue(ContextEngineProvider.get(cards).getSubscribedConfigs(ContextEngineProvider.PUBLISHER_LOCATION).contains(HOME));
        // Reporting the home geofence as learned raises alert 303 with the confirm-home text.
        AppHost.contextState(ContextEngineProvider.PUBLISHER_LOCATION, HOME, "LEARNED");
        Notification confirm = alert(303);
        assertEquals(cards.getString(R.string.notification_confirm_home_summary), shadowOf(confirm).getContentText().toString());
        // GPS is turned off again, so the opt-out below must clear both 300 and 303.
        providers(false);

        ModeHelper.sendOptInChangedIntent(cards, false);
        AppHost.settle();
        assertNull(alert(300));
        assertNull(alert(303));
    }

    // An update of the app, or the context engine starting, checks its version: one too old raises
    // the update alert, whose tap opens the store page. What's new is off on this device.
    @Test
    public void oldContextualServicesRaiseTheUpdateAlert() throws Exception {
        // Before any context engine package is installed, a package-replaced broadcast raises no
        // update alert 302.
        cards.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        AppHost.settle();
        assertNull(alert(302));

        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.motorola.context";
        // Version 517999 raises the alert, while 518000 further down clears it, so these two
        // values bracket the lowest version accepted.
        engine.versionCode = 517999;
        shadowOf(cards.getPackageManager()).installPackage(engine);
        cards.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        AppHost.settle();

        Notification update = alert(302);
        assertEquals(cards.getString(R.string.notification_context_services_title), shadowOf(update).getContentTitle().toString());
        assertNull(alert(301));
        // The tap's saved intent opens the store page for the context engine package.
        Intent store = shadowOf(update.contentIntent).getSavedIntent();
        assertEquals("market://details?id=com.motorola.context", store.getDataString());

        engine.versionCode = 518000;
        shadowOf(cards.getPackageManager()).installPackage(engine);
        // The engine's init-complete broadcast triggers the same version check as a package update
        // does.
        cards.sendBroadcast(new Intent("com.motorola.context.engine.INIT_COMPLETE"));
        AppHost.settle();
        assertNull(alert(302));
    }

    /**
     * The shadow only flips the provider flag, so the providers-changed broadcast is sent by hand
     * and then settled.
     */
    private void providers(boolean on) {
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        cards.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        AppHost.settle();
    }

    private Notification alert(int id) {
        return AppHost.notification(id);
    }
}
