package com.motorola.assist.actions;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.contextaware.common.util.Logger;

import java.lang.reflect.Method;

public class ActionFactory {

    private static final String TAG = "ActionFactory";

    private static final Object sLock = new Object();

    private ActionFactory() {
    }

    /**
     * Get the instance of the action class
     *
     * @param actionType The action class type
     *
     * @return The action instance handling the actionType, or null if actionType is unknown.
     */
    public static final AbstractAction getActionInstance(Context context, String actionType) {
        // Lookups are serialized, so concurrent callers never enter a class's getInstance at the
        // same time.
        synchronized(sLock) {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "Get action instance for: ", actionType);
            return invokeGetInstance(context, actionType);
        }
    }

    /**
     * Invoke getInstance method on the actionType class.
     *
     * @param actionType
     *            the action class type
     *
     * @return the action instance having the actionType.
     */
    private static final AbstractAction invokeGetInstance(Context context, String actionType) {
        // Any failure ends in null rather than an exception: an empty name, an unknown class, a
        // missing method, a throwing getInstance or a wrong result type.
        AbstractAction actionInstance = null;
        if (TextUtils.isEmpty(actionType)) {
            Logger.w(TAG, "Invalid action instance class name: ", actionType);
        } else {
            try {
                Class<?> clazz = Class.forName(actionType);
                // Only a getInstance(Context) declared by the class itself is found. It is invoked
                // with no receiver, so it must be static.
                Method getInstance = clazz.getDeclaredMethod("getInstance", Context.class);
                if (getInstance == null) {
                    Logger.e(TAG, "Cannot find getInstance method in: ", actionType);
                } else {
                    Class<?> instanceType = AbstractAction.class;
                    Object objInstance = getInstance.invoke(null, context);
                    // isInstance is false for null, so a null result is logged as invalid.
                    if (instanceType.isInstance(objInstance)) {
                        actionInstance = (AbstractAction) objInstance;
                    } else {
                        Logger.e(TAG, "Method getInstance in: ", actionType, " returned invalid object: ", objInstance);
                    }
                }
            } catch (Throwable ex) {
                Logger.e(TAG, ex, " Error getting action instance for: ", actionType);
            }
        }
        return actionInstance;
    }
}
