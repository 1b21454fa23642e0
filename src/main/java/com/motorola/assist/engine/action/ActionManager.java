package com.motorola.assist.engine.action;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.AssistContract;
import com.motorola.contextaware.common.util.Logger;

import java.util.Arrays;

/**
 * Manager class to handle the application of the conflict policy and selecting
 * the correct action states to apply to actions based on resource, priority &amp;
 * conflict policy algorithms as well as Action provided methods.
 */
public class ActionManager {
    private static final String TAG = ActionManager.class.getSimpleName();

    private final Context mContext;

    /**
     * Every public entry point holds this lock, so conflict checks and status writes never
     * interleave. Batch methods re-enter it through transitionAction, which Java monitors allow.
     */
    private final Object mActionLock = new Object();

    private static ActionManager sInstance;

    private ActionManager(Context appContext) {
        super();
        mContext = appContext;
    }

    /**
     * Handle to <code>this</code> singleton object
     * @param appContext the context this is associated with
     * @return the singleton instance
     */
    public static synchronized final ActionManager getInstance(Context appContext) {
        // Only the first caller's context is kept, for the life of the process; contexts passed
        // later are ignored.
        if (sInstance == null) {
            sInstance = new ActionManager(appContext);
        }
        return sInstance;
    }

    /**
     * Update the status of the action currently in the database to the enabled status (2)
     * @param actionModel the actionModel which should be enabled
     * @return true if updated
     */
    public boolean enableAction(ActionModel actionModel) {
        synchronized (mActionLock) {
            return transitionAction(actionModel, AssistContract.Action.STATUS_ENABLED);
        }
    }

    /**
     * Update the status of the action currently in the database to the disabled status (1)
     * @param actionModel the actionModel which should be disabled
     * @return true if updated
     */
    public boolean disableAction(ActionModel actionModel) {
        synchronized (mActionLock) {
            return transitionAction(actionModel, AssistContract.Action.STATUS_DISABLED);
        }
    }

    /**
     * Update the status of the action currently in the database to the active status (5)
     * @param actionModel the actionModel which should be started
     * @return true if updated
     */
    public boolean startAction(ActionModel actionModel) {
        synchronized (mActionLock) {
            return transitionAction(actionModel, AssistContract.Action.STATUS_ACTIVE);
        }
    }

    /**
     * Update the status of the associated <code>ENABLED</code> or <code>PAUSED</code> actions under the given modeKey
     * in the database to the active status (5)
     * @param modeKey the key which should be updated
     */
    public void startActions(String modeKey) {
        synchronized (mActionLock) {
            // Only enabled (2) or paused (3) actions are started. Active and disabled ones are
            // left as they are.
            int[] currentStatus = new int[]{
                    AssistContract.Action.STATUS_ENABLED,
                    AssistContract.Action.STATUS_PAUSED};
            transitionActions(modeKey, currentStatus, AssistContract.Action.STATUS_ACTIVE);
        }
    }

    /**
     * Update the status of the associated <code>ACTIVE</code> or <code>PAUSED</code> actions under the given modeKey
     * in the database to the enabled status (2)
     * @param modeKey the key which should be updated
     */
    public void stopActions(String modeKey) {
        synchronized (mActionLock) {
            // Both active and paused actions go back to enabled (2). Active ones are stopped on
            // the way.
            int[] currentStatus = new int[]{
                    AssistContract.Action.STATUS_ACTIVE,
                    AssistContract.Action.STATUS_PAUSED};
            transitionActions(modeKey, currentStatus, AssistContract.Action.STATUS_ENABLED);
        }
    }

    /**
     * Find the actions under the given modeKey in the database and mark them with the disabled status (1)
     * @param modeKey the key which should be updated
     */
    public void disableActions(String modeKey) {
        synchronized (mActionLock) {
            // No status filter is applied. Actions that are already disabled are queried too, and
            // DisabledActionState rejects them.
            transitionActions(modeKey, AssistContract.Action.STATUS_DISABLED);
        }
    }

    /**
     * Find the actions under the given modeKey in the database and call the associated action.reset method
     * @param modeKey the key which should be updated
     */
    public void resetActions(String modeKey) {
        synchronized (mActionLock) {
            // @formatter:off
            String selection     = "mode_key=?";
            String[] selectArgs  = new String[] {
                    modeKey
            };
            // @formatter:on

            Cursor cursor = queryActions(ActionModel.PROJECTION, selection, selectArgs);
            if (cursor != null) {
                try {
                    Logger.i(TAG, "Reset actions for: ", modeKey, ", count: ", cursor.getCount());
                    // Reset does not change the stored status, and each result is ignored.
                    while (cursor.moveToNext()) {
                        ActionModel actionModel = new ActionModel(cursor);
                        doResetAction(actionModel);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Directly update the status of the action currently in the database to nextStatus.
     * @param actionModel the actionModel which should be transitioned
     * @param nextStatus the status which should now be assigned to the action
     * @return true if updated
     */
    public boolean transitionAction(ActionModel actionModel, int nextStatus) {
        synchronized (mActionLock) {
            return updateAction(actionModel, nextStatus);
        }
    }

    /**
     * Check with the action.isSupported method
     * @param actionModel the actionModel which should be checked
     * @return true if supported
     */
    public boolean isActionSupported(ActionModel actionModel){
        synchronized (mActionLock) {
            return ActionUtils.isActionSupported(mContext, actionModel);
        }
    }

    // Private helpers

    private void transitionActions(String modeKey, int nextStatus) {
        transitionActions(modeKey, new int[0], nextStatus);
    }

    /**
     * A null or empty currentStatus means no status filter. For {5,3} the selection becomes
     * "mode_key=? AND status IN (5,3)". Only the mode key is bound; the status ints are inlined.
     */
    private void transitionActions(String modeKey, int[] currentStatus, int nextStatus) {
        // @formatter:off
        String selection     = "mode_key=?";
        String[] selectArgs  = new String[] {
            modeKey
        };
        // @formatter:on
        if (currentStatus != null && currentStatus.length > 0) {
            String clause = toSqlInClauseList(currentStatus);
            if (!TextUtils.isEmpty(clause)) {
                selection += " AND status IN (" + clause + ")";
            }
        }

        Cursor cursor = queryActions(ActionModel.PROJECTION, selection, selectArgs);
        if (cursor != null) {
            Logger.i(TAG, "Transition actions for mode: ", modeKey, ", with status: ", Arrays.toString(currentStatus), ", to: ", nextStatus, ", cursor count: ",
                    cursor.getCount());
            try {
                // Each action goes through the conflict policy on its own, in _id order. Actions
                // in one mode share a category, so a later action sharing a resource with an
                // earlier activated one gets paused.
                while (cursor.moveToNext()) {
                    ActionModel actionModel = new ActionModel(cursor);
                    transitionAction(actionModel, nextStatus);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * A null model returns false without calling the action.
     */
    private boolean doResetAction(ActionModel actionModel) {
        boolean result = false;
        if (actionModel == null) {
            result = false;
        } else {
            result = ActionUtils.resetAction(mContext, actionModel);
        }
        return result;
    }

    private boolean updateAction(ActionModel actionModel, int nextStatus) {
        boolean status = false;
        if (actionModel == null) {
            Logger.e(TAG, "Invalid action model: ", actionModel);
        }
        else {
            ActionConflictPolicy policy = new ActionConflictPolicy(mContext, actionModel);
            status = policy.updateAction(nextStatus);
        }
        return status;
    }

    private Cursor queryActions(String[] projection, String selection,
                       String[] selectionArgs) {
        Cursor cursor;
        // Ascending _id gives batch transitions a repeatable order.
        String sortOrder = "_id ASC";
        cursor = getContentResolver().query(AssistContract.Action.CONTENT_URI, projection,
                        selection, selectionArgs, sortOrder);
        if (cursor == null) {
            Logger.e(TAG, "Action query cursor is null");
        }
        return cursor;
    }

    private ContentResolver getContentResolver() {
        return mContext.getContentResolver();
    }

    /**
     * Joins with commas and no spaces: {5,3} gives "5,3", and an empty array gives "", which the
     * caller skips.
     */
    private static final String toSqlInClauseList(int[] intArray) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (int i = 0; i < intArray.length; i++) {
            if (firstTime) {
                firstTime = false;
            }
            else {
                sb.append(',');
            }
            sb.append(intArray[i]);
        }
        return sb.toString();
    }

    static class ActionStateFactory {

        private ActionStateFactory() {
            super();
        }

        /**
         * Returns null for any status without a state, including 4; callers treat null as a failed
         * update.
         */
        static final AbstractActionState createStateObject(int actionStatus) {
            AbstractActionState state = null;
            switch (actionStatus) {
                case AssistContract.Action.STATUS_REMOVED:
                    state = new RemovedActionState();
                    break;
                case AssistContract.Action.STATUS_DISABLED:
                    state = new DisabledActionState();
                    break;
                case AssistContract.Action.STATUS_ENABLED:
                    state = new EnabledActionState();
                    break;
                case AssistContract.Action.STATUS_PAUSED:
                    state = new PausedActionState();
                    break;
                case AssistContract.Action.STATUS_ACTIVE:
                    state = new ActiveActionState();
                    break;
            }
            return state;
        }
    }


}
