package com.motorola.assist.engine.action;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.motorola.assist.actions.AbstractAction;
import com.motorola.assist.actions.ActionFactory;
import com.motorola.assist.provider.ActionModel;
import com.motorola.contextaware.common.util.Logger;

import java.net.URISyntaxException;

class ActionUtils {
    private static final String TAG = ActionUtils.class.getSimpleName();


    private ActionUtils() {
        super();
    }

    /**
     * Call the action.start method
     * @param context the context this is associated with
     * @param actionModel the actionModel which should be started
     * @return true if start is called
     */
    static final boolean startAction(Context context, ActionModel actionModel) {
        boolean status = false;
        AbstractAction action = ActionUtils.getActionInstance(context, actionModel.getType());
        if (action != null) {
            Intent intent = toIntent(actionModel.getStartIntent(), actionModel.getPackageName());
            if(intent != null){
                action.start(intent);
                status = true;
            }
        }
        return status;
    }

    /**
     * Call the action.stop method
     * @param context the context this is associated with
     * @param actionModel the actionModel which should be stopped
     * @return true if stop is called
     */
    static final boolean stopAction(Context context, ActionModel actionModel) {
        boolean status = false;
        AbstractAction action = ActionUtils.getActionInstance(context, actionModel.getType());
        if (action != null) {
            Intent intent = toIntent(actionModel.getStopIntent(), actionModel.getPackageName());
            if(intent != null){
                action.stop(intent);
                status = true;
            }
        }
        return status;
    }

    /**
     * Call the action.reset method
     * @param context the context this is associated with
     * @param actionModel the actionModel which should be reset
     * @return true if reset is called
     */
    static final boolean resetAction(Context context, ActionModel actionModel) {
        boolean status = false;
        AbstractAction action = ActionUtils.getActionInstance(context, actionModel.getType());
        if (action != null) {
            Intent intent = toIntent(actionModel.getResetIntent(), actionModel.getPackageName());
            if(intent != null){
                action.reset(intent);
                status = true;
            }
        }
        return status;
    }

    /**
     * Check with the action.isSupported method
     * @param context the context this is associated with
     * @param actionModel the actionModel which should be checked
     * @return true if supported
     */
    static final boolean isActionSupported(Context context, ActionModel actionModel) {
        // An unknown action type counts as unsupported.
        boolean status = false;
        AbstractAction action = ActionUtils.getActionInstance(context, actionModel.getType());
        if (action != null) {
            status = action.isSupported();
        }
        return status;
    }

    /**
     * Parses an "intent:" URI. A non-empty package name restricts delivery to that package. A
     * malformed URI yields null instead of throwing.
     */
    private static final Intent toIntent(String uriString, String packageName) {
        Intent intent;
        try {
            intent = Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME);
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
        } catch (URISyntaxException ex) {
            Logger.e(TAG, ex, "Invalid intent: ", uriString);
            intent = null;
        }
        return intent;
    }

    /**
     * Null when the factory has no action for the type; callers then skip the call.
     */
    private static final AbstractAction getActionInstance(Context context, String type){
        AbstractAction action = ActionFactory.getActionInstance(context, type);
        if (action == null) {
            Logger.e(TAG, "Unable to get action instance for type: ", type);
            action = null;
        }
        return action;
    }
}
