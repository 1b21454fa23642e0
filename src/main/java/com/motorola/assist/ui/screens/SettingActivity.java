/*
 * Builds the settings list from a preference XML bound to the app's UI preferences file and wires
 * the privacy, notification and location-learning entries. adjustScreen removes driving entries
 * when drive support is absent and drops the mode category if it ends up empty. It then asks
 * LocationContextEventUtils whether location is supported, and a false answer in onResult removes
 * the learning switch and the location category. Turning learning on opens MotoDeviceIdActivity
 * with a back intent to this screen. Turning it off sends a location opt-out request and clears
 * the UID preference.
 */
package com.motorola.assist.ui.screens;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.motorola.assist.location.LocationContextEventUtils;
import com.motorola.assist.motodevice.MotoDeviceId;
import com.motorola.assist.motodevice.MotoDeviceIdActivity;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.hanashi.R;

public class SettingActivity extends PreferenceActivity implements LocationContextEventUtils.CEResultListener {

    private static final String ANALYTICS_NOTIFICATION_DRAWER = "notificationDrawer";
    private static final String ANALYTICS_USE_PROFILE_DESC = "Use Motorola Profile";

    private static final String TAG = "SettingActivity";

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before addPreferencesFromResource, so the inflated entries read and write the
        // file named by Prefs rather than the default shared preferences.
        getPreferenceManager().setSharedPreferencesName(Prefs.getUiPrefsName());
        addPreferencesFromResource(R.xml.pref_settings);
        setListeners();
        adjustScreen();
        AnalyticsHelper.logUIEvent(this, "SettingActivity");
    }

    private void setListeners() {
        Preference pref = findPreference(getString(R.string.preference_privacy_optin));
        if (pref != null) {
            // Returning true marks the click as handled, so the entry's own default action does
            // not run.
            pref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showPrivacyScreen();
                            return true;
                        }
                    }
            );
        }

        pref = findPreference(getString(R.string.KEY_SHOW_NOTIFICATION));
        if (pref != null) {
            pref.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // newValue is the state the toggle is moving to. The cast assumes
                                // this entry stores a Boolean.
                                boolean isModeNotificationsEnabled = (Boolean)newValue;
                                logNotificationDrawerAnalytics(isModeNotificationsEnabled);

                                Intent intent = new Intent("com.motorola.assist.intent.action.MODE_NOTIFICATIONS_CHANGED");
                                intent.putExtra("com.motorola.assist.intent.extra.MODE_NOTIFICATIONS_ENABLED", isModeNotificationsEnabled);
                                // Setting the package limits delivery to receivers inside this
                                // app.
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);
                                // Returning true lets the framework persist the new value.
                                return true;
                            }
                    }
            );
        }

        pref = findPreference(getString(R.string.KEY_LOCATION_LEARNING));
        if (pref != null) {
            pref.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean learn = (Boolean) newValue;
                            AnalyticsHelper.logMotorolaDeviceIdActionEvent(getApplicationContext(), learn, ANALYTICS_USE_PROFILE_DESC);
                            // Both are turned off whichever way the switch moved. This listener
                            // never turns them on itself.
                            MotoDeviceId.updateMotoDeviceReceivers(getApplicationContext(), false);
                            MotoDeviceId.updateLearnPreference(getApplicationContext(), false);

                            if (learn) {
                                // If a UID is already stored, location opt-in is withdrawn and the
                                // UID cleared before the device ID screen opens.
                                if (!MotoDeviceId.getMotoUidPreference(getApplicationContext()).isEmpty()) {
                                    LocationContextEventUtils.sendOptInLocationRequest(getApplicationContext(), false);
                                    MotoDeviceId.updateMotoUidPreference(getApplicationContext(), false);
                                }

                                showMotorolaDeviceIdScreen();

                            } else {
                                // learn is false on this branch, so this sends an opt-out request.
                                LocationContextEventUtils.sendOptInLocationRequest(getApplicationContext(), learn);
                                MotoDeviceId.updateMotoUidPreference(getApplicationContext(), false);
                            }
                            return true;
                        }
                    }
            );
        }
    }

    private void logNotificationDrawerAnalytics(boolean isModeNotificationsEnabled) {
        AnalyticsHelper.logActionEvent(getApplicationContext(), "Settings",
            "com.motorola.assist.actions",
            ANALYTICS_NOTIFICATION_DRAWER,
            (isModeNotificationsEnabled ? "ENABLED" : "DISABLED"));
    }

    private void showPrivacyScreen() {
        AndroidUtils.startActivity(this, new Intent(this, PrivacyActivity.class));
        // Finishing removes this screen from the back stack behind PrivacyActivity.
        finish();
    }

    private void showMotorolaDeviceIdScreen() {
        // The back intent opens a new SettingActivity, because this instance finishes right after
        // starting the device ID screen.
        Intent backIntent = new Intent(this, SettingActivity.class);
        Intent startIntent = new Intent(this, MotoDeviceIdActivity.class);
        startIntent.putExtra("BACK_INTENT", backIntent);
        AndroidUtils.startActivity(this, startIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void adjustScreen() {
        PreferenceScreen prefScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.KEY_PREFERENCE_SCREEN));
        PreferenceCategory modeSettings = (PreferenceCategory) findPreference(getString(R.string.KEY_MODE_SETTINGS));
        // Without drive support, both the driving-card entry and the whole talk-to-me category are
        // removed.
        if (!ModeHelper.isDriveSupported(this)) {
            Preference pref = findPreference(getString(R.string.KEY_SHOW_DRIVING_CARD));
            modeSettings.removePreference(pref);
            PreferenceCategory talkToMeSettings = (PreferenceCategory) findPreference(getString(R.string.KEY_TALK_TO_ME_SETTINGS));
            prefScreen.removePreference(talkToMeSettings);
        }

        // For example, if the driving card was the only mode setting, removing it leaves zero
        // entries and the empty category header is removed as well.
        if (modeSettings.getPreferenceCount() < 1) {
            prefScreen.removePreference(modeSettings);
        }

        // The answer arrives in onResult, which may remove more entries after the list is already
        // built.
        LocationContextEventUtils.isCESupportsLocation(this, this);
    }

    @Override
    public void onResult(boolean result) {
        // A true answer keeps every location entry. A false one removes both the learning switch
        // and the whole location category.
        if (!result) {
            PreferenceScreen prefScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.KEY_PREFERENCE_SCREEN));
            PreferenceCategory modePrivacy = (PreferenceCategory) findPreference(getString(R.string.preference_category_privacy));
            Preference pref = findPreference(getString(R.string.KEY_LOCATION_LEARNING));
            modePrivacy.removePreference(pref);
            PreferenceCategory locationSettings = (PreferenceCategory) findPreference(getString(R.string.KEY_LOCATION_SETTINGS));
            prefScreen.removePreference(locationSettings);
        }
    }
}
