/*
 * Maps a mode key to a new CardFragment, accepting only the driving, meeting, sleep and home keys.
 */
package com.motorola.assist.ui.fragments;

import com.motorola.contextaware.common.util.Logger;

public class CardFragmentFactory {
    private static final String TAG = "CardFragmentFactory";
    private CardFragmentFactory() {
    }

    /**
     * Known mode keys; HOME_MODE_KEY is also read by CardFragment to decide whether to request
     * location.
     */
    static final String DRIVE_MODE_KEY = "driving";
    static final String MEETING_MODE_KEY = "meeting";
    static final String SLEEP_MODE_KEY = "sleep";
    static final String HOME_MODE_KEY = "home";

    /**
     * The four known keys all build the same CardFragment; any other value, including null, logs
     * an error and returns null.
     */
    public static final CardFragment create(String id, boolean isActive) {
        CardFragment cardFrag = null;
        if (DRIVE_MODE_KEY.equals(id)) {
            cardFrag = CardFragment.getInstance(id, isActive);
        } else if (MEETING_MODE_KEY.equals(id)) {
            cardFrag = CardFragment.getInstance(id, isActive);
        } else if (SLEEP_MODE_KEY.equals(id)) {
            cardFrag = CardFragment.getInstance(id, isActive);
        } else if (HOME_MODE_KEY.equals(id)) {
            cardFrag = CardFragment.getInstance(id, isActive);
        } else {
            Logger.e(TAG, "Unknown mode: ", id);
        }

        return cardFrag;
    }
}
