/*
 * Static helpers that act on an action by its key. Enabling and disabling are sent as broadcasts
 * limited to this app's own package. Launching a configuration screen and reading a status look
 * the action up through the content resolver. Failures these methods detect are logged and
 * answered with an early return, false or -1 rather than an exception.
 */
package com.motorola.assist.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.motorola.assist.provider.ActionModel;
import com.motorola.contextaware.common.util.Logger;

import java.net.URISyntaxException;

/** Read/Write utility for {@link ActionModel} */
public class ActionHelper {
    private static final String TAG = "ActionHelper";

    /**
     * Private so that the class is used only through its static methods.
     */
    private ActionHelper() {
    }

    /**
     * A null or empty key is logged and dropped without sending anything.
     */
    public static final void enableAction(Context context, String actionKey) {
        if (TextUtils.isEmpty(actionKey)) {
            Logger.e(TAG, "Cannot enable action for invalid key: ", actionKey);
            return;
        }

        Intent intent = new Intent("com.motorola.assist.intent.action.ENABLE_ACTION");
        intent.putExtra("com.motorola.assist.intent.extra.ACTION_KEY", actionKey);
        // Setting the package limits delivery to receivers in the calling app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static final void disableAction(Context context, String actionKey) {
        if (TextUtils.isEmpty(actionKey)) {
            Logger.e(TAG, "Cannot disable action for invalid key: ", actionKey);
            return;
        }

        Intent intent = new Intent("com.motorola.assist.intent.action.DISABLE_ACTION");
        intent.putExtra("com.motorola.assist.intent.extra.ACTION_KEY", actionKey);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Returns false at the first failing step: empty key, no stored action, empty config intent
     * text or unparsable text. Otherwise it returns whatever AndroidUtils.startActivity reports.
     */
    public static final boolean launchConfigActivity(Context context, String actionKey) {
        if (TextUtils.isEmpty(actionKey)) {
            Logger.e(TAG, "Cannot launch config activity for invalid action key: ", actionKey);
            return false;
        }

        ActionModel actionModel = ActionModel.get(context.getContentResolver(), actionKey);
        if (actionModel == null) {
            Logger.e(TAG, "Cannot launch config activity since action not found for: ", actionKey);
            return false;
        }

        String configIntent = actionModel.getConfigIntent();
        if (TextUtils.isEmpty(configIntent)) {
            Logger.e(TAG, "Cannot launch config activity since config intent is empty for: ",
                    actionKey);
            return false;
        }

        Intent intent = null;
        String packageName = actionModel.getPackageName();
        try {
            // The stored text is an intent URI; the action's own package, when present, replaces
            // any package named in it.
            intent = toIntent(configIntent, packageName);
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Launching action config activity with intent: ", intent.toUri(1));
            }
        } catch (URISyntaxException e) {
            Logger.e(TAG, e, "Invalid config activity intent: ", configIntent);
            return false;
        }

        return AndroidUtils.startActivity(context, intent);
    }

    private static final Intent toIntent(String intentText, String packageName)
            throws URISyntaxException {
        Intent intent = Intent.parseUri(intentText, Intent.URI_INTENT_SCHEME);
        // An empty package name keeps whatever target the parsed URI carries.
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }

        return intent;
    }

    public static final int getActionStatus(Context context, String actionKey) {
        // -1 is returned when no action matches the key; the key is not checked for emptiness
        // before the lookup.
        int status = -1;
        ActionModel actionModel = ActionModel.get(context.getContentResolver(), actionKey);
        if (actionModel != null) {
            status = actionModel.getStatus();
        } else {
            Logger.e(TAG, "getActionStatus: unknown action: ", actionKey);
        }

        return status;
    }
}
