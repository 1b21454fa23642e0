/*
 * Binds the shared mode receiver logic to the home mode by returning HomeMode.KEY and its own log
 * tag.
 */
package com.motorola.assist.engine.mode.location.home;

import com.motorola.assist.engine.mode.AbstractModeReceiver;

public class HomeModeReceiver extends AbstractModeReceiver {
 
    private final static String TAG = "HomeModeReceiver";

    @Override
    protected String getModeKey() {
        return HomeMode.KEY;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
