/*
 * Supplies the meeting mode's drawable and string resource ids, its preference key and its
 * category through the AbstractViewModel getters. Each method returns a constant, so instances
 * carry no state. Meeting is an activity mode, and all four location getters return 0, because no
 * resource applies.
 */
package com.motorola.assist.ui.viewmodels;

import com.motorola.hanashi.R;

public class MeetingModeViewModel extends AbstractViewModel {

    private static final String TAG = "MeetingModeViewModel";

    /**
     * ViewModelFactory.create matches this value; ActionsAdapterFactory and ActionsObserverFactory
     * test the same literal.
     */
    public static final String KEY = "meeting";

    @Override
    public int getHeaderImageRes() {
        return R.drawable.header_image_meeting;
    }

    @Override
    public int getHeaderImageInactiveRes() {
        return R.drawable.header_image_meeting_inactive;
    }

    @Override
    public int getHeaderTextRes() {
        return R.string.title_meeting;
    }

    @Override
    public int getHeader2TextRes() {
        return R.string.desc_meeting;
    }

    @Override
    public int getCardInfoHeaderTextRes() {
        return R.string.card_info_header_meeting;
    }

    @Override
    public int getCardInfoBodyTextRes() {
        return R.string.card_info_body_meeting;
    }

    @Override
    public int getMenuDeactivateTextRes() {
        return R.string.mode_deactivate_meeting;
    }

    @Override
    public int getDeactivateModeMessage() {
        return R.string.mode_deactivate_message_meeting;
    }

    @Override
    public String getInfoDialogPrefKey() {
        // Unique per mode, so stored values for different modes stay apart.
        return "id_meeting";
    }

    @Override
    public String getModeCategory() {
        // Same category as driving and sleep.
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
