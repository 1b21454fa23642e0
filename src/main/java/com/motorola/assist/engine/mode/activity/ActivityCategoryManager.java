/*
 * Manages the "activity" category of modes, whose keys map to the driving, meeting and sleep
 * singletons. initModes reads this category's rows from the Assist content provider, highest
 * priority first, and hands each to initModeState. Status changes come in through transitionMode.
 * doTransition checks the move with the inherited isValidTransition, then either arbitrates
 * activation against the current holder of status 5 or handles leaving that status. Every
 * arbitration step re-queries the provider through getNextModeModel, so the provider rows are the
 * shared state, and each change is written back with updateModeState.
 */
package com.motorola.assist.engine.mode.activity;

import android.content.Context;
import android.database.Cursor;

import com.motorola.assist.engine.mode.AbstractMode;
import com.motorola.assist.engine.mode.ModeCategoryManager;
import com.motorola.assist.engine.mode.ModeManager;
import com.motorola.assist.engine.mode.activity.drive.DriveMode;
import com.motorola.assist.engine.mode.activity.meeting.MeetingMode;
import com.motorola.assist.engine.mode.activity.sleep.SleepMode;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.ModeModel;
import com.motorola.contextaware.common.util.Logger;

public class ActivityCategoryManager extends ModeCategoryManager {

    private static final String TAG = "ActivityCatManager";

    /**
     * Used as the category_key selection value in every query this class makes, so only rows of
     * this category are ever read.
     */
    public static final String KEY = "activity";

    public ActivityCategoryManager(Context context) {
        super(context);
    }

    @Override
    protected String getKey() {
        return KEY;
    }

    @Override
    protected void initModes() {
        // Rows arrive in "priority DESC" order, so initModeState sees higher-priority modes before
        // lower ones.
        String[] args = { getKey() };
        Cursor c = mContext.getContentResolver().query(
                AssistContract.Mode.CONTENT_URI,
                ModeModel.PROJECTION,
                "category_key=?",
                args,
                "priority DESC");

        // A null cursor only logs an error: no mode is initialised and nothing is thrown.
        if (c == null) {
            Logger.e(TAG, "Query failed. Cursor is null");
        }
        else {
            try {
                while (c.moveToNext()) {
                    ModeModel modeModel = new ModeModel(c);
                    Logger.d(TAG, "Init mode: ", modeModel);
                    initModeState(modeModel);
                }
            }
            finally {
                // Closing in finally releases the cursor even if building a ModeModel or
                // initModeState throws partway through the rows.
                c.close();
            }
        }
    }

    @Override
    protected AbstractMode getMode(String key) {
        // Keys other than the three the factory knows produce null.
        return ActivityModeFactory.getMode(mContext, key);
    }

    @Override
    protected void transitionMode(ModeModel modeModel, int nextStatus, String reason,
            ModeManager.ModeResult cb) {
        doTransition(modeModel, nextStatus, reason, cb);
    }

    private void doTransition(ModeModel modeModel, int nextStatus, String reason,
            ModeManager.ModeResult cb) {
        Logger.d(TAG, "Active model: ", getActiveModeModel());
        Logger.d(TAG, "Transition model: ", modeModel);
        // The from-status is taken from the model as passed in, not re-read from the provider, so
        // validity is judged against the caller's snapshot.
        int status = modeModel.getStatus();
        Logger.d(TAG, "Transition mode: ", modeModel.getKey(), " from: ", status, " to: ",
                nextStatus, " token: ", reason);
        // A rejected transition only logs a warning; no state is written and cb is not used on
        // this path.
        if (isValidTransition(status, nextStatus)) {
            // Only a target of 5 competes for the category's single active slot; every other
            // target goes through the non-active path.
            if (nextStatus == 5) {
                doOnStateActive(modeModel, nextStatus, reason, cb);
            } else {
                doOnStateNonActive(modeModel, nextStatus, reason, cb);
            }
            Logger.d(TAG, "Active mode set to: ", getActiveModeModel());
        } else {
            Logger.w(TAG, "Cannot transition mode: ", modeModel.getKey(),
                    " from: ", status, " to: ", nextStatus);
        }
    }

    private void doOnStateActive(ModeModel modeModel, int nextStatus, String reason,
            ModeManager.ModeResult cb) {
        ModeModel active = getActiveModeModel();
        // The holder is found among this category's modes only, because the status query filters
        // by category. Only a different key already at 5 competes, so re-activating the same
        // key goes straight through.
        if (active != null &&
                !active.getKey().equals(modeModel.getKey()) &&
                active.getStatus() == 5) {
            // Ties go to the current holder. An incoming priority of 2 against an active priority
            // of 2 fails the strict ">" test, so nextStatus becomes 3 and the newcomer is stored
            // as paused.
            if (modeModel.getPriority() > active.getPriority()) {
                Logger.d(TAG, "Pausing lower priority mode: ", active.getKey());
                // The displaced mode keeps its own token as the reason, so it can later be resumed
                // with that token by doOnStateNonActive.
                updateModeState(active, 3, active.getToken(), cb);
            } else {
                Logger.d(TAG, "Pausing lower priority mode: ", modeModel.getKey());
                nextStatus = 3;
            }
        }
        // A single write covers both outcomes: the requested status, or 3 when the newcomer lost
        // to a higher or equal priority holder.
        updateModeState(modeModel, nextStatus, reason, cb);
    }

    private void doOnStateNonActive(ModeModel modeModel, int nextStatus, String reason,
            ModeManager.ModeResult cb) {
        // The holder is read before the update below. Once this mode's row changes, a later query
        // would no longer report it as active.
        ModeModel active = getActiveModeModel();
        updateModeState(modeModel, nextStatus, reason, cb);
        // If one mode goes inactive, activate next highest priority paused mode
        if (active != null && active.getKey().equals(modeModel.getKey())) {
            // The query sorts by priority DESC, so with paused modes of priority 1 and 4 the
            // priority-4 mode is the one promoted to 5.
            ModeModel pausedMode = getNextModeModel(3);
            if (pausedMode != null) {
                Logger.d(TAG, "Activating paused mode: ", pausedMode.getKey());
                updateModeState(pausedMode, 5, pausedMode.getToken(), cb);
            }
        }
    }

    private ModeModel getActiveModeModel() {
        // With priority DESC ordering, this returns the highest-priority row at status 5 in this
        // category, or null.
        return getNextModeModel(5);
    }

    /**
     * Returns only the first matching row. The result is null when the cursor is null or empty,
     * and callers treat null as "no such mode".
     */
    private ModeModel getNextModeModel(int status) {
        ModeModel result = null;
        Cursor c = mContext.getContentResolver().query(
                AssistContract.Mode.CONTENT_URI,
                ModeModel.PROJECTION,
                "category_key=? AND status=?",
                new String[] { getKey(), Integer.toString(status) },
                "priority DESC");
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    result = new ModeModel(c);
                }
            }
            finally {
                c.close();
            }
        }
        return result;
    }

    private static final class ActivityModeFactory {

        /**
         * Keys are compared exactly and case-sensitively; each match returns that mode's shared
         * getInstance object.
         */
        private static final AbstractMode getMode(Context context, String key) {
            AbstractMode mode;
            if ("driving".equals(key)) {
                mode = DriveMode.getInstance(context);
            } else if ("meeting".equals(key)) {
                mode = MeetingMode.getInstance(context);
            } else if ("sleep".equals(key)) {
                mode = SleepMode.getInstance(context);
            } else {
                Logger.w(TAG, "Invalid mode: ", key);
                mode = null;
            }
            return mode;
        }
    }
}
