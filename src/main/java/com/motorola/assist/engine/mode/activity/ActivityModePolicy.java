/*
 * Runs the activity category's modes, resolved by key to the driving, meeting and sleep
 * singletons, and decides by priority which one is active. Reads go to the provider's mode table,
 * filtered by this category's key and sorted by priority, highest first. initModes walks every row
 * once at registration and hands each to initModeState. A transition to active first compares the
 * requested mode with the currently active one and pauses whichever has lower priority. Any other
 * transition updates the mode and, if it was the active one, promotes the highest-priority paused
 * mode to active.
 */
package com.motorola.assist.engine.mode.activity;

import android.content.Context;
import android.database.Cursor;

import com.motorola.assist.engine.mode.AbstractMode;
import com.motorola.assist.engine.mode.AbstractModeOpContext;
import com.motorola.assist.engine.mode.AbstractModePolicy;
import com.motorola.assist.engine.mode.activity.drive.DriveMode;
import com.motorola.assist.engine.mode.activity.meeting.MeetingMode;
import com.motorola.assist.engine.mode.activity.sleep.SleepMode;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.ModeModel;
import com.motorola.contextaware.common.util.Logger;

public class ActivityModePolicy extends AbstractModePolicy {
    private static final String TAG = "ActivityModePolicy";

    public ActivityModePolicy(Context context) {
        super(context);
    }

    @Override
    protected String getKey() {
        return "activity";
    }

    @Override
    protected void initModes() {
        // The selection is bound to this policy's key so only activity rows are read, highest
        // priority first.
        final String where = "category_key=?";
        final String[] selectionArgs = new String[] {
            getKey()
        };
        final String sortOrder = "priority DESC";
        final Cursor cursor = mContext.getContentResolver().query(AssistContract.Mode.CONTENT_URI,
                ModeModel.PROJECTION, where, selectionArgs, sortOrder);
        // With a null cursor no mode is initialised. Otherwise the finally block closes the cursor
        // even if initModeState throws partway through.
        if (cursor == null) {
            Logger.e(TAG, "Query failed. Cursor is null");
        } else {
            try {
                while (cursor.moveToNext()) {
                    final ModeModel modeModel = new ModeModel(cursor);
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Init mode: ", modeModel);
                    }
                    initModeState(modeModel);
                }
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    protected AbstractMode getMode(String modeKey) {
        // Mode objects are shared singletons per key; an unknown key gives null and a warning.
        return ActivityModeFactory.getMode(mContext, modeKey);
    }

    @Override
    protected void transitionMode(AbstractModeOpContext modeOpContext, ModeModel modeModel, int nextStatus, String token) {
        doTransition(modeOpContext, modeModel, nextStatus, token);
    }

    private void doTransition(AbstractModeOpContext modeOpContext, ModeModel modeModel, int nextStatus, String token) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Active model: ", getActiveModeModel());
            Logger.d(TAG, "Transition model: ", modeModel);
        }
        // Used only for logging; the branch depends on the requested status alone.
        final int currentStatus = modeModel.getStatus();
        Logger.i(TAG, "Transition mode: ", modeModel.getKey(), " from: ", currentStatus, " to: ", nextStatus, " token: ", token);
        if (nextStatus == AssistContract.Mode.STATUS_ACTIVE) {
            doOnStateActive(modeOpContext, modeModel, nextStatus, token);
        } else {
            doOnStateNonActive(modeOpContext, modeModel, nextStatus, token);
        }
        Logger.i(TAG, "Active mode set to: ", getActiveModeModel());
    }

    // Only one mode of the category is active; the lower priority one is paused (3)
    private void doOnStateActive(AbstractModeOpContext modeOpContext, ModeModel modeModel, int nextStatus, String token) {
        ModeModel currentModeModel = getActiveModeModel();
        // Nothing needs deciding when no mode is active or the requested mode is already the
        // active one.
        if (currentModeModel != null && !currentModeModel.getKey().equals(modeModel.getKey())) {
            // Strictly greater wins, so a tie keeps the currently active mode. Example: sleep is
            // active at priority 5. Driving at 10 pauses sleep and becomes active; driving at 5 or
            // less is itself stored as paused.
            if (modeModel.getPriority() > currentModeModel.getPriority()) {
                Logger.i(TAG, "Pausing lower priority mode: ", currentModeModel.getKey());
                // The displaced mode keeps its own stored token so it can later be reactivated
                // with it.
                updateModeState(modeOpContext, currentModeModel, AssistContract.Mode.STATUS_PAUSED, currentModeModel.getToken());
            } else {
                Logger.i(TAG, "Pausing lower priority mode: ", modeModel.getKey());
                nextStatus = AssistContract.Mode.STATUS_PAUSED;
            }
        }
        updateModeState(modeOpContext, modeModel, nextStatus, token);
    }

    private void doOnStateNonActive(AbstractModeOpContext modeOpContext, ModeModel modeModel, int nextStatus, String token) {
        // Read before the update, because afterwards the query can no longer tell whether this
        // mode was the active one.
        ModeModel currentModeModel = getActiveModeModel();
        updateModeState(modeOpContext, modeModel, nextStatus, token);
        if (currentModeModel != null && currentModeModel.getKey().equals(modeModel.getKey())) {
            // Example: driving, the active mode, is set to enabled; the highest-priority paused
            // activity mode is then made active with its saved token. If nothing is paused, no
            // mode stays active.
            currentModeModel = getNextModeModel(AssistContract.Mode.STATUS_PAUSED);
            if (currentModeModel != null) {
            	Logger.i(TAG, "Activating paused mode: ", currentModeModel.getKey());
                updateModeState(modeOpContext, currentModeModel, AssistContract.Mode.STATUS_ACTIVE, currentModeModel.getToken());
            }
        }
    }

    private ModeModel getActiveModeModel() {
        return getNextModeModel(AssistContract.Mode.STATUS_ACTIVE);
    }

    private ModeModel getNextModeModel(int modeStatus) {
        // Builds "status=? AND category_key=?"; the arguments below bind the requested status and
        // this category's key.
        final String selection = String.format("%s=? AND %s=?", "status", "category_key");
        ModeModel modeModel = null;
        final Cursor cursor = mContext.getContentResolver().query(
                AssistContract.Mode.CONTENT_URI,
                ModeModel.PROJECTION,
                selection,
                new String[] {
                        Integer.toString(modeStatus),
                        getKey()
                }, "priority DESC");
        if (cursor != null) {
            try {
                // Only the first row, the highest priority match, is used. The result is null when
                // nothing matches or the query returns no cursor.
                if (cursor.moveToNext()) {
                    modeModel = new ModeModel(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return modeModel;
    }

    private static final class ActivityModeFactory {
        /**
         * Maps the three known mode keys to their singletons; any other key logs a warning and
         * returns null.
         */
        private static final AbstractMode getMode(Context context, String modeKey) {
            AbstractMode mode;
            if ("driving".equals(modeKey)) {
                mode = DriveMode.getInstance(context);
            } else if ("meeting".equals(modeKey)) {
                mode = MeetingMode.getInstance(context);
            } else if ("sleep".equals(modeKey)) {
                mode = SleepMode.getInstance(context);
            } else {
                mode = null;
                Logger.w(TAG, "Invalid mode: ", modeKey);
            }
            return mode;
        }
    }
}
