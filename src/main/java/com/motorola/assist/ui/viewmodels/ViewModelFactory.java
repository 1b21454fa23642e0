/*
 * Maps a mode key to a new view model instance by comparing it against each subclass's KEY
 * constant. Unmatched keys are logged and give null.
 */
package com.motorola.assist.ui.viewmodels;

import com.motorola.contextaware.common.util.Logger;

public class ViewModelFactory {

    private static final String TAG = "ViewModelFactory";

    private ViewModelFactory() {
    }

    public static final AbstractViewModel create(String modeKey) {
        // A null or unknown key keeps this null; calling equals on the constants means a null key
        // does not throw.
        AbstractViewModel viewModel = null;
        if (DriveModeViewModel.KEY.equals(modeKey)) {
            viewModel = new DriveModeViewModel();
        } else if (MeetingModeViewModel.KEY.equals(modeKey)) {
            viewModel = new MeetingModeViewModel();
        } else if (SleepModeViewModel.KEY.equals(modeKey)) {
            viewModel = new SleepModeViewModel();
        } else if (HomeModeViewModel.KEY.equals(modeKey)) {
            viewModel = new HomeModeViewModel();
        } else if (WorkModeViewModel.KEY.equals(modeKey)) {
            // Each call builds a fresh instance, since the view models keep no state.
            viewModel = new WorkModeViewModel();
        } else {
            // Unknown mode, should never reach this state.
            Logger.e(TAG, "Unknown mode: ", modeKey);
        }

        return viewModel;
    }
}
