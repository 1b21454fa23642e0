/*
 * Configuration fragment for the sleep mode. newInstance stores the mode key in the fragment
 * arguments so it survives recreation. Unlike the meeting and work fragments, initViews sets up
 * only the exception check boxes and not the option radio buttons.
 */
package com.motorola.assist.actions.ringer;

import android.os.Bundle;
import android.view.View;

public class RingerConfigSleepFragment extends AbstractRingerConfigFragment {

    private static final String ANALYTICS_ACTION_KEY = "com.motorola.assist.actions.silence.sleep";

    static final String KEY = "sleep";

    static final RingerConfigSleepFragment newInstance(String modeKey) {
        RingerConfigSleepFragment fragment = new RingerConfigSleepFragment();
        Bundle args = new Bundle();
        args.putString("ARGS_MODE_KEY", modeKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    void initViews(View view) {
        initExceptionCheckBoxes(view);
    }

    @Override
    protected String getAnalyticsActionKey() {
        return ANALYTICS_ACTION_KEY;
    }
}
