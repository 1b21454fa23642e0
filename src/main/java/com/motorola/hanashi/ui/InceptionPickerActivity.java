/*
 * Settings screen that picks between an SCO option and an A2DP option, stored as one boolean
 * preference where true means SCO. onResume checks the button that matches the stored value, each
 * button's listener keeps the pair mutually exclusive and saves right away, and onPause logs the
 * final choice to analytics only if a save happened. mRoot and mIsConfigUpdated belong to the
 * parent class.
 */
package com.motorola.hanashi.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.motorola.hanashi.R;
import com.motorola.hanashi.util.AnalyticsHelper;

public class InceptionPickerActivity extends AbstractConfigActivity {

    private RadioButton mScoButton;
    private RadioButton mA2dpButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.logLaunchUIEvent(this, "InceptionPickerActivity");
        setContentView(R.layout.inceptionpicker);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mRoot = findViewById(R.id.content_area);
        mScoButton = (RadioButton) findViewById(R.id.radio_sco);
        mA2dpButton = (RadioButton) findViewById(R.id.radio_a2dp);
    }

    @Override
    public void onResume() {
        super.onResume();

        // populate vars / prefs
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useSCO = preferences.getBoolean(getString(R.string.prefkey_use_sco), false);
        // On the first resume no listeners are attached yet, so setting the initial state does not
        // save anything.
        if(useSCO) {
            mScoButton.setChecked(true);
            mA2dpButton.setChecked(false);
        } else {
            mScoButton.setChecked(false);
            mA2dpButton.setChecked(true);
        }

        mScoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the other button runs that button's listener, which sets the same
                // values again; CompoundButton only notifies on a real change, so this stops after
                // one round and saveSetting runs twice per tap.
                mA2dpButton.setChecked(!isChecked);
                mScoButton.setChecked(isChecked);
                saveSetting();

            }
        });
        mA2dpButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mA2dpButton.setChecked(isChecked);
                mScoButton.setChecked(!isChecked);
                saveSetting();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Logs only when saveSetting ran during this visit, using whichever button ends up
        // checked.
        if (mIsConfigUpdated) {
            if (mScoButton.isChecked()) {
                AnalyticsHelper.logConfigResultEvent(this, "set_sco_on");
            } else {
                AnalyticsHelper.logConfigResultEvent(this, "set_sco_off");
            }
        }
        // Disable the switch activity slide animation
        overridePendingTransition(0, 0);
    }

    private void saveSetting() {
        mIsConfigUpdated = true;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        // The stored value is read from the SCO button, so checking A2DP saves false; commit
        // writes it synchronously.
        editor.putBoolean(getResources().getString(R.string.prefkey_use_sco),mScoButton.isChecked());
        editor.commit();
    }
}
