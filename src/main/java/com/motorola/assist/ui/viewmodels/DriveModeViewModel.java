/*
 * Supplies the driving mode's drawable and string resource ids, its preference key and its
 * category through the AbstractViewModel getters. Every method returns a fixed value, so an
 * instance holds no state. Driving is an activity mode, yet it still gives a location-off title
 * and summary; both location message getters return 0.
 */
package com.motorola.assist.ui.viewmodels;

import com.motorola.hanashi.R;

public class DriveModeViewModel extends AbstractViewModel {

    private static final String TAG = "DriveModeViewModel";

    /**
     * ViewModelFactory.create matches this to pick the class; the adapter and observer factories
     * compare against the same literal.
     */
    public static final String KEY = "driving";

    @Override
    public int getHeaderImageRes() {
        return R.drawable.header_image_driving;
    }

    @Override
    public int getHeaderImageInactiveRes() {
        return R.drawable.header_image_driving_inactive;
    }

    @Override
    public int getHeaderTextRes() {
        return R.string.title_driving;
    }

    @Override
    public int getHeader2TextRes() {
        return R.string.desc_driving;
    }

    @Override
    public int getCardInfoHeaderTextRes() {
        return R.string.card_info_header_driving;
    }

    @Override
    public int getCardInfoBodyTextRes() {
        return R.string.card_info_body_driving;
    }

    @Override
    public int getMenuDeactivateTextRes() {
        return R.string.mode_deactivate_driving;
    }

    @Override
    public int getDeactivateModeMessage() {
        return R.string.mode_deactivate_message_driving;
    }

    @Override
    public String getInfoDialogPrefKey() {
        // Distinct across the five view models, so values stored under each mode's key do not
        // collide.
        return "id_driving";
    }

    @Override
    public String getModeCategory() {
        // Shared with meeting and sleep; home and work return "location".
        return "activity";
    }

    @Override
    public int getLocationOffTitleRes() {
        return R.string.location_service_off_title_driving;
    }

    @Override
    public int getLocationOffSummaryRes() {
        return R.string.location_service_off_summary_driving;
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
