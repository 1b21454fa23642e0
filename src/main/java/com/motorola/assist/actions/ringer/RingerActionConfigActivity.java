/*
 * Hosts the ringer settings screen. On first creation it adds a fragment built for the inherited
 * mode key. The fragment calls onConfigChanged after each prefs write, which sets the inherited
 * mIsConfigUpdated flag.
 */
package com.motorola.assist.actions.ringer;

import android.os.Bundle;

import com.motorola.assist.actions.AbstractConfigActivity;
import com.motorola.assist.actions.ActionConfigInterface;
import com.motorola.hanashi.R;

public class RingerActionConfigActivity extends AbstractConfigActivity implements
        ActionConfigInterface {
    private static final String TAG = "RingerActionConfigActivity";

    public RingerActionConfigActivity() {
        super(TAG);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ringer_action_config_activity);

        // Skipped when restoring state, because the fragment manager re-adds the existing
        // fragment; adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container,
                            RingerConfigFragmentFactory.create(mModeKey)).commit();
        }
    }

    @Override
    public void onConfigChanged() {
        mIsConfigUpdated = true;
    }
}
