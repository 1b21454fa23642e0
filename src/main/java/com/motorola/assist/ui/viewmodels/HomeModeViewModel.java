/*
 * Supplies the home mode's drawable and string resource ids, its preference key and its category
 * through the AbstractViewModel getters. All values are constants and the class keeps no state.
 * Home is a location mode and fills every location getter with a real string resource.
 */
package com.motorola.assist.ui.viewmodels;

import com.motorola.hanashi.R;

public class HomeModeViewModel extends AbstractViewModel {

    private static final String TAG = "HomeModeViewModel";

    /**
     * ViewModelFactory.create compares against this key; the adapter and observer factories use
     * the same literal.
     */
    public static final String KEY = "home";

    @Override
    public int getHeaderImageRes() {
        return R.drawable.header_image_home;
    }

    @Override
    public int getHeaderImageInactiveRes() {
        return R.drawable.header_image_home_inactive;
    }

    @Override
    public int getHeaderTextRes() {
        return R.string.title_home;
    }

    @Override
    public int getHeader2TextRes() {
        return R.string.desc_home;
    }

    @Override
    public int getCardInfoHeaderTextRes() {
        return R.string.card_info_header_home;
    }

    @Override
    public int getCardInfoBodyTextRes() {
        return R.string.card_info_body_home;
    }

    @Override
    public int getMenuDeactivateTextRes() {
        return R.string.mode_deactivate_home;
    }

    @Override
    public int getDeactivateModeMessage() {
        return R.string.mode_deactivate_message_home;
    }

    @Override
    public String getInfoDialogPrefKey() {
        // Differs from every other mode's key, so per-mode stored values stay separate.
        return "id_home";
    }

    @Override
    public String getModeCategory() {
        // Same category as work; the other three modes return "activity".
        return "location";
    }

    @Override
    public int getLocationOffTitleRes() {
        return R.string.location_service_off_title_home;
    }

    @Override
    public int getLocationOffSummaryRes() {
        return R.string.location_service_off_summary_home;
    }

    @Override
    public int getLocationSetMessageRes() {
        // Among the five view models, only home returns non-zero set and change location messages.
        return R.string.set_home_location;
    }

    @Override
    public int getLocationChangeMessageRes() {
        return R.string.change_home_location;
    }
}
