/*
 * Arbitrates among the home and work location modes by reading and writing their rows through the
 * content provider, with status 5 treated as active and status 3 as paused. Every transition goes
 * through doTransition. A move to status 5 pauses whichever of the two competing modes has lower
 * priority. A move away from status 5 by the active mode restores the highest-priority paused
 * mode. Mode keys resolve to the home and work singletons through the nested factory.
 */
package com.motorola.assist.engine.mode.location;

import android.content.Context;
import android.database.Cursor;

import com.motorola.assist.engine.mode.AbstractMode;
import com.motorola.assist.engine.mode.AbstractModeOpContext;
import com.motorola.assist.engine.mode.AbstractModePolicy;
import com.motorola.assist.engine.mode.location.home.HomeMode;
import com.motorola.assist.engine.mode.location.work.WorkMode;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.ModeModel;
import com.motorola.contextaware.common.util.Logger;

public class LocationModePolicy extends AbstractModePolicy {
    private static final String TAG = "LocationModePolicy";

    public LocationModePolicy(Context context) {
        super(context);
    }

    protected String getKey() {
        return "location";
    }

    /**
     * Initialises every stored mode of the location category in descending priority order. A null
     * cursor aborts with a log, and the cursor is closed even if initModeState throws.
     */
    protected void initModes() {
        Cursor cursor = this.mContext.getContentResolver().query(AssistContract.Mode.CONTENT_URI, ModeModel.PROJECTION, "category_key=?", new String[]{getKey()}, "priority DESC");
        if (cursor == null) {
            Logger.e(TAG, "Query failed. Cursor is null");
            return;
        }
        try {
            while (cursor.moveToNext()) {
                ModeModel mode = new ModeModel(cursor);
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Init mode: ", mode);
                }
                initModeState(mode);
            }
        } finally {
            cursor.close();
        }
    }

    protected AbstractMode getMode(String modeKey) {
        return LocationModeFactory.getMode(this.mContext, modeKey);
    }

    protected void transitionMode(AbstractModeOpContext modeOpContext, ModeModel mode, int state, String token) {
        doTransition(modeOpContext, mode, state, token);
    }

    private void doTransition(AbstractModeOpContext modeOpContext, ModeModel mode, int state, String token) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Active model: ", getActiveModeModel());
            Logger.d(TAG, "Transition model: ", mode);
        }
        int fromState = mode.getStatus();
        Logger.i(TAG, "Transition mode: ", mode.getKey(), " from: ", fromState, " to: ", state, " token: ", token);
        // Status 5 is the value getActiveModeModel looks up. Any other target status takes the
        // non-active path, which can promote a paused mode.
        if (state == 5) {
            doOnStateActive(modeOpContext, mode, state, token);
        } else {
            doOnStateNonActive(modeOpContext, mode, state, token);
        }
        Logger.i(TAG, "Active mode set to: ", getActiveModeModel());
    }

    /**
     * A conflict arises only when a different mode already has status 5. A newcomer with strictly
     * higher priority first pauses that mode; otherwise the newcomer is itself stored with status
     * 3, so ties favour the mode already active. For example, active at priority 2 and incoming at
     * 5 leaves active at 3 and incoming at 5, while incoming at 2 against active at 2 stores the
     * incoming mode as 3.
     */
    private void doOnStateActive(AbstractModeOpContext modeOpContext, ModeModel mode, int state, String token) {
        ModeModel activeModel = getActiveModeModel();
        if (!(activeModel == null || activeModel.getKey().equals(mode.getKey()))) {
            if (mode.getPriority() > activeModel.getPriority()) {
                Logger.i(TAG, "Pausing lower priority mode: ", activeModel.getKey());
                updateModeState(modeOpContext, activeModel, 3, activeModel.getToken());
            } else {
                Logger.i(TAG, "Pausing lower priority mode: ", mode.getKey());
                state = 3;
            }
        }
        updateModeState(modeOpContext, mode, state, token);
    }

    private void doOnStateNonActive(AbstractModeOpContext modeOpContext, ModeModel mode, int state, String token) {
        // The active mode is read before the update because afterwards the departing mode would no
        // longer have status 5, and the promotion check below would miss it.
        ModeModel activeModel = getActiveModeModel();
        updateModeState(modeOpContext, mode, state, token);
        if (activeModel != null && activeModel.getKey().equals(mode.getKey())) {
            // Promotion happens only when the departing mode was the active one; the
            // highest-priority paused mode, if any, gets status 5 with its own stored token.
            ModeModel pausedModel = getNextModeModel(3);
            if (pausedModel != null) {
                Logger.i(TAG, "Activating paused mode: ", pausedModel.getKey());
                updateModeState(modeOpContext, pausedModel, 5, pausedModel.getToken());
            }
        }
    }

    private ModeModel getActiveModeModel() {
        return getNextModeModel(5);
    }

    /**
     * Returns the first row under descending priority, that is, the highest-priority
     * location-category mode with the given status. It returns null when no mode has that status
     * or the query gives no cursor.
     */
    private ModeModel getNextModeModel(int modeStatus) {
        String selection = String.format("%s=? AND %s=?", new Object[]{"status", "category_key"});
        Cursor cursor = this.mContext.getContentResolver().query(AssistContract.Mode.CONTENT_URI, ModeModel.PROJECTION, selection, new String[]{Integer.toString(modeStatus), getKey()}, "priority DESC");
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return new ModeModel(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    private static final class LocationModeFactory {
        /**
         * Keys other than home and work give null.
         */
        private static final AbstractMode getMode(Context context, String modeKey) {
            if ("home".equals(modeKey)) {
                return HomeMode.getInstance(context);
            }
            if ("work".equals(modeKey)) {
                return WorkMode.getInstance(context);
            }
            return null;
        }
    }
}
