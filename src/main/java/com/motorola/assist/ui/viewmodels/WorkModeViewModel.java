/*
 * Supplies the work mode's drawable and string resource ids, its preference key and its category
 * through the AbstractViewModel getters. All returns are constants and no state is held. Work is a
 * location mode with a location-off title and summary, but unlike home, its set and change
 * messages return 0.
 */
package com.motorola.assist.ui.viewmodels;

import com.motorola.hanashi.R;

public class WorkModeViewModel extends AbstractViewModel {

    private static final String TAG = "WorkModeViewModel";

    /**
     * ViewModelFactory.create selects this class on this key; the adapter and observer factories
     * use the same literal.
     */
    public static final String KEY = "work";

    @Override
    public int getHeaderImageRes() {
        return R.drawable.header_image_work;
    }

    @Override
    public int getHeaderImageInactiveRes() {
        return R.drawable.header_image_work_inactive;
    }

    @Override
    public int getHeaderTextRes() {
        return R.string.title_work;
    }

    @Override
    public int getHeader2TextRes() {
        return R.string.desc_work;
    }

    @Override
    public int getCardInfoHeaderTextRes() {
        return R.string.card_info_header_work;
    }

    @Override
    public int getCardInfoBodyTextRes() {
        return R.string.card_info_body_work;
    }

    @Override
    public int getMenuDeactivateTextRes() {
        return R.string.mode_deactivate_work;
    }

    @Override
    public int getDeactivateModeMessage() {
        return R.string.mode_deactivate_message_work;
    }

    @Override
    public String getInfoDialogPrefKey() {
        // Distinct from the other modes' keys, so their stored values stay separate.
        return "id_work";
    }

    @Override
    public String getModeCategory() {
        // Shares the location category with home.
        return "location";
    }

    @Override
    public int getLocationOffTitleRes() {
        return R.string.location_service_off_title_work;
    }

    @Override
    public int getLocationOffSummaryRes() {
        return R.string.location_service_off_summary_work;
    }

    @Override
    public int getLocationSetMessageRes() {
        // No message.
        return 0;
    }

    @Override
    public int getLocationChangeMessageRes() {
        // No message.
        return 0;
    }
}
