/*
 * Configuration fragment for the work mode. newInstance stores the mode key in the fragment
 * arguments under "ARGS_MODE_KEY" so it survives recreation. Like the meeting fragment, it sets up
 * both the exception check boxes and the option radio buttons.
 */
package com.motorola.assist.actions.ringer;

import android.os.Bundle;
import android.view.View;

public class RingerConfigWorkFragment extends AbstractRingerConfigFragment {

    private static final String ANALYTICS_ACTION_KEY = "com.motorola.assist.actions.silence.work";

    static final String KEY = "work";

    static final RingerConfigWorkFragment newInstance(String modeKey) {
        RingerConfigWorkFragment fragment = new RingerConfigWorkFragment();
        Bundle args = new Bundle();
        args.putString("ARGS_MODE_KEY", modeKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    void initViews(View view) {
        initExceptionCheckBoxes(view);
        initOptionRadioButtons(view);
    }

    @Override
    protected String getAnalyticsActionKey() {
        return ANALYTICS_ACTION_KEY;
    }
}
