/*
 * Maps a mode key to its ringer configuration fragment. The keys "meeting", "sleep" and "work"
 * each get their own fragment type, created with the key in its arguments.
 */
package com.motorola.assist.actions.ringer;

import com.motorola.contextaware.common.util.Logger;

public class RingerConfigFragmentFactory {

    private static final String TAG = "RingerConfigFragmentFactory";

    private RingerConfigFragmentFactory() {
        // prevent instantiation
    }

    /**
     * Each constant KEY is compared against modeKey, so a null key falls through to the else
     * branch instead of throwing. A null or unknown key logs an error and returns null, so callers
     * must check the result.
     */
    public static final AbstractRingerConfigFragment create(String modeKey) {
        AbstractRingerConfigFragment fragment = null;
        if(RingerConfigMeetingFragment.KEY.equals(modeKey)) {
            fragment = RingerConfigMeetingFragment.newInstance(modeKey);
        }
        else if(RingerConfigSleepFragment.KEY.equals(modeKey)) {
            fragment = RingerConfigSleepFragment.newInstance(modeKey);
        }
        else if(RingerConfigWorkFragment.KEY.equals(modeKey)) {
            fragment = RingerConfigWorkFragment.newInstance(modeKey);
        }
        else {
            Logger.e(TAG, "Unknown mode: ", modeKey);
        }
        return fragment;
    }
}
