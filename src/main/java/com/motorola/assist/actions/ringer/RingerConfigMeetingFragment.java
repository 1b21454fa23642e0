/*
 * Configuration fragment for the meeting mode. It is built through newInstance, so the mode key
 * travels in the fragment arguments under "ARGS_MODE_KEY", which Android restores when the
 * fragment is recreated. Its views set up both the exception check boxes and the option radio
 * buttons.
 */
package com.motorola.assist.actions.ringer;

import android.os.Bundle;
import android.view.View;

public class RingerConfigMeetingFragment extends AbstractRingerConfigFragment {

    private static final String ANALYTICS_ACTION_KEY = "com.motorola.assist.actions.silence.meeting";

    static final String KEY = "meeting";

    static final RingerConfigMeetingFragment newInstance(String modeKey) {
        RingerConfigMeetingFragment fragment = new RingerConfigMeetingFragment();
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
