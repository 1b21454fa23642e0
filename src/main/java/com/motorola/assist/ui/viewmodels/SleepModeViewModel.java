/*
 * Supplies the sleep mode's drawable and string resource ids, its preference key and its category
 * through the AbstractViewModel getters. The values are fixed, so the class has no state. Sleep is
 * an activity mode whose four location getters all return 0, exactly as meeting's do.
 */
package com.motorola.assist.ui.viewmodels;

import com.motorola.hanashi.R;

public class SleepModeViewModel extends AbstractViewModel {

    private static final String TAG = "SleepModeViewModel";

    /**
     * ViewModelFactory.create matches this key, and the adapter and observer factories compare the
     * same literal.
     */
    public static final String KEY = "sleep";

    @Override
    public int getHeaderImageRes() {
        return R.drawable.header_image_sleeping;
    }

    @Override
    public int getHeaderImageInactiveRes() {
        return R.drawable.header_image_sleeping_inactive;
    }

    @Override
    public int getHeaderTextRes() {
        return R.string.title_sleeping;
    }

    @Override
    public int getHeader2TextRes() {
        return R.string.desc_sleeping;
    }

    @Override
    public int getCardInfoHeaderTextRes() {
        return R.string.card_info_header_sleeping;
    }

    @Override
    public int getCardInfoBodyTextRes() {
        return R.string.card_info_body_sleeping;
    }

    @Override
    public int getMenuDeactivateTextRes() {
        return R.string.mode_deactivate_sleeping;
    }

    @Override
    public int getDeactivateModeMessage() {
        return R.string.mode_deactivate_message_sleeping;
    }

    @Override
    public String getInfoDialogPrefKey() {
        // No other mode returns this key, so per-mode stored values do not overlap.
        return "id_sleeping";
    }

    @Override
    public String getModeCategory() {
        // Grouped with driving and meeting rather than the location modes.
        return "activity";
    }

    @Override
    public int getLocationOffTitleRes() {
        // No location required.
        return 0;
    }

    @Override
    public int getLocationOffSummaryRes() {
        // No location required.
        return 0;
    }

    @Override
    public int getLocationSetMessageRes() {
        // No location required.
        return 0;
    }

    @Override
    public int getLocationChangeMessageRes() {
        // No location required.
        return 0;
    }
}
