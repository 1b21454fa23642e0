/*
 * Settles resource conflicts when one action's status changes: actions whose comma-separated
 * resource lists share a name compete, and category priority decides which one runs and which is
 * paused. updateAction first loads the action's mode and category into fields the helpers read,
 * then takes the active or non-active path. Activation compares against the top-ranked active
 * action that shares a resource. Deactivation applies the new status and then may resume a paused
 * action that shares a resource. Each status change goes through a state object from
 * ActionStateFactory, and only a change its handle accepts is written to the provider and logged
 * to analytics.
 */
package com.motorola.assist.engine.action;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.assist.provider.ActionModel;
import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.CategoryModel;
import com.motorola.assist.provider.ModeModel;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.contextaware.common.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ActionConflictPolicy {
    private static final String TAG = ActionConflictPolicy.class.getSimpleName();

    private final Context mContext;
    private final ActionModel mActionModel;

    /**
     * Filters ranked actions to one status, bound from the status argument of getRankedActions.
     */
    private static final String sActionFilterSelection = "actions.status=?";

    // @formatter:off
    private static final String sActionFilterSortOrder =
        "categories.priority DESC," +
        "modes.priority DESC," +
        "actions.priority DESC";
    // @formatter:on

    private ModeModel mModeModel;
    /**
     * Category of mActionModel's mode, set by updateAction; both status paths compare its priority
     * with the other action's category, so updateAction must run before them.
     */
    private CategoryModel mCategoryModel;

    /**
     * ActionManager builds a new policy for every update, so the loaded mode and category belong
     * to a single call.
     */
    ActionConflictPolicy(Context context, ActionModel actionModel) {
        mContext = context;
        mActionModel = actionModel;
    }

    /**
     * Returns true once the mode and category are found and a path has run, even if a state change
     * inside was refused; a missing mode or category returns false and changes nothing.
     */
    boolean updateAction(int nextStatus) {
        boolean status = false;
        int status_cur = mActionModel.getStatus();
        Logger.i(TAG, "Update action for: ",  mActionModel.getKey(), " from: ", status_cur, " to: ", nextStatus);
        mModeModel = ModeModel.get(mContext.getContentResolver(), mActionModel.getModeKey());
        if (mModeModel == null) {
            Logger.e(TAG, "Cannot find mode for: ", mActionModel.getModeKey());
        }
        else {
            mCategoryModel = CategoryModel.get(mContext.getContentResolver(), mModeModel.getCategoryKey());
            if (mCategoryModel == null) {
                Logger.e(TAG, "Cannot find category for: ", mModeModel.getCategoryKey());
            }
            else {
                // Activation checks for conflicts before starting; any other status is applied
                // first, and then a paused action may be resumed.
                if (nextStatus == AssistContract.Action.STATUS_ACTIVE) {
                    doOnStatusActive();
                }
                else {
                    doOnStatusNonActive(nextStatus);
                }
                status = true;
            }
        }
        return status;
    }


    // Private helpers

    private void doOnStatusActive() {
        // Ranked order is category, mode, then action priority, highest first, so this is the
        // top-ranked running action that shares a resource. If the match is this same action, it
        // is already active and nothing changes.
        ActionModel actionModel = getNextConflictingAction(mActionModel.getResourceList(), AssistContract.Action.STATUS_ACTIVE);
        Logger.i(TAG, "On status active, found action: ", actionModel);
        if (actionModel == null) {
            updateActionState(mActionModel, AssistContract.Action.STATUS_ACTIVE);
        }
        else if (!actionModel.getKey().equals(mActionModel.getKey())) {
            CategoryModel categoryModel = getCategoryForMode(actionModel.getModeKey());
            // Only category priority decides. For example, with priority 3 here and 2 for the
            // running action, the running one is paused and this one starts; at 2 against 2 the
            // running one keeps running and this one is paused.
            if (mCategoryModel.getPriority() > categoryModel.getPriority()) {
                Logger.i(TAG, "Pausing lower priority action: ", actionModel.getKey());
                updateActionState(actionModel, AssistContract.Action.STATUS_PAUSED);
                updateActionState(mActionModel, AssistContract.Action.STATUS_ACTIVE);
            }
            else {
                Logger.i(TAG, "Pausing lower priority action: ", mActionModel.getKey());
                updateActionState(mActionModel, AssistContract.Action.STATUS_PAUSED);
            }
        }
    }

    private void doOnStatusNonActive(int nextStatus) {
        // The status is applied first, so once the change is accepted this action no longer counts
        // as active in the check for other active actions below.
        updateActionState(mActionModel, nextStatus);
        ActionModel actionModel = getNextConflictingAction(mActionModel.getResourceList(), AssistContract.Action.STATUS_PAUSED);
        Logger.i(TAG, "On status non active, found action: ", actionModel);
        if (actionModel != null && !actionModel.getKey().equals(mActionModel.getKey())) {
            // Reactivate the paused action if no conflicting action is active
            //
            CategoryModel categoryModel = getCategoryForMode(actionModel.getModeKey());
            // A paused action is resumed only when this action's category priority is higher than
            // the category priority of the paused action.
            if (mCategoryModel.getPriority() > categoryModel.getPriority()) {
                // The paused action may share other resources with a different action that is
                // still running, so those are checked before it is started.
                ActionModel activeActionModel = getNextConflictingAction(actionModel.getResourceList(), AssistContract.Action.STATUS_ACTIVE);
                if (activeActionModel == null) {
                    Logger.i(TAG, "Activating paused action: ", actionModel.getKey());
                    updateActionState(actionModel, AssistContract.Action.STATUS_ACTIVE);
                }
                else {
                    Logger.i(TAG, "Paused action: ", actionModel.getKey(), " will not be activated due to another active action: ", activeActionModel.getKey());
                }
            }
        }
    }

    /**
     * Returns the first action, in ranked order, that has the given status and shares at least one
     * resource name, or null. An empty resource list never matches.
     */
    private ActionModel getNextConflictingAction(String resourceList, int status) {
        List<ActionModel> actionList = getRankedActions(status);
        if (actionList != null && !actionList.isEmpty()) {
            List<String> resources = getResourceList(resourceList);
            for (ActionModel actionModel : actionList) {
                if (isResourceConflict(resources, actionModel)) {
                    return actionModel;
                }
            }
        }
        return null;
    }

    private List<ActionModel> getRankedActions(int status) {
        String[] selectionArgs = new String[] {
            Integer.toString(status)
        };
        Cursor cursor = queryActions(AssistContract.Action.CONTENT_RANKED_URI, ActionModel.PROJECTION, sActionFilterSelection, selectionArgs, sActionFilterSortOrder);
        // When there is no cursor, the result is an immutable empty list; rows are added only to
        // the ArrayList.
        List<ActionModel> modelList = cursor == null ? Collections.<ActionModel>emptyList() : new ArrayList<ActionModel>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ActionModel actionModel = new ActionModel(cursor);
                    modelList.add(actionModel);
                }
            }
            finally {
                cursor.close();
            }
        }
        return modelList;
    }

    /**
     * Matching is exact string equality on the split parts with no trimming. For example,
     * "wifi,sound" and "sound" conflict, but "wifi, sound" splits to " sound" and does not match
     * "sound".
     */
    private boolean isResourceConflict(List<String> resources, ActionModel actionModel) {
        boolean status = false;
        List<String> actionResources = getResourceList(actionModel);
        if (!actionResources.isEmpty()) {
            for (String resource : resources) {
                if (actionResources.contains(resource)) {
                    Logger.i(TAG, "Found conflicting resource: ", resource, ", with: ", actionModel.getKey());
                    status = true;
                    break;
                }
            }
        }
        return status;
    }

    /**
     * handle runs the start or stop for the move and says whether it is allowed from the current
     * status. Only then is the new status stored and the event logged. The result is false for a
     * status with no state object or a refused move.
     */
    private boolean updateActionState(ActionModel actionModel, int nextStatus) {
        boolean status = false;
        // The old status is read before updateStatus overwrites it on the model, because the
        // analytics event needs the previous value.
        final int status_cur = actionModel.getStatus();
        Logger.i(TAG, "Update action for: ",  actionModel.getKey(), " from: ", status_cur, " to: ", nextStatus);
        AbstractActionState state = ActionManager.ActionStateFactory.createStateObject(nextStatus);
        if (state == null) {
            Logger.e(TAG, "Cannot create state object for action: ",  actionModel.getKey(),  ", status: ", nextStatus);
        }
        else {
            boolean result = state.handle(mContext, actionModel);
            if (result) {
                updateStatus(actionModel, nextStatus);
                AnalyticsHelper.logActionEvent(mContext, actionModel, status_cur);
                status = true;
            }
            else {
                Logger.w(TAG, "Cannot update action: ",  actionModel.getKey(), " from: ", status_cur, " to: ", nextStatus);
            }
        }
        return status;
    }

    private boolean updateStatus(ActionModel actionModel, int status) {
        // The model's in-memory status is set before the provider write, so it carries the new
        // status even when update returns false.
        actionModel.setStatus(status);
        boolean flag = actionModel.update(mContext.getContentResolver());
        Logger.i(TAG, "Update action: ", actionModel.getKey(), ", status: ", status, ", updated: ", flag);
        if (!flag) {
            Logger.e(TAG, "Update status failed for action: ", actionModel.getKey());
        }
        return flag;
    }

    /**
     * Returns null when either the mode or its category cannot be found.
     */
    private CategoryModel getCategoryForMode(String modeKey) {
        ModeModel modeModel = ModeModel.get(mContext.getContentResolver(), modeKey);
        CategoryModel categoryModel = null;
        if (modeModel == null) {
            Logger.e(TAG, "Cannot find mode: ", modeKey);
        }
        else {
            categoryModel = CategoryModel.get(mContext.getContentResolver(), modeModel.getCategoryKey());
        }
        return categoryModel;
    }

    private Cursor queryActions(Uri uri, String[] projection, String selection,
                       String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        cursor = mContext.getContentResolver().query(uri, projection,
                        selection, selectionArgs, sortOrder);
        if (cursor == null) {
            Logger.e(TAG, "Action query cursor is null");
        }
        return cursor;
    }

    private List<String> getResourceList(ActionModel actionModel) {
        return getResourceList(actionModel.getResourceList());
    }

    /**
     * A null or empty string gives an empty list. Otherwise the string is split on commas into a
     * fixed-size list; String.split drops trailing empty parts, so "a,b,," gives [a, b].
     */
    private List<String> getResourceList(String resourceList) {
        List<String> resources;
        if (TextUtils.isEmpty(resourceList)) {
            resources = Collections.emptyList();
        }
        else {
            String[] parts = resourceList.split(",");
            resources = parts == null ? Collections.<String> emptyList() : Arrays.asList(parts);
        }
        return resources;
    }
}
