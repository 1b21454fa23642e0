package com.motorola.assist.actions;

import android.content.Context;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

/**
 * Every entry point takes one per-instance lock, so a subclass's callbacks never run at the same
 * time on the same instance.
 */
public abstract class AbstractAction {

    public static final int RESPONSE_SUCCESS = 0;
    public static final int RESPONSE_FAILURE = -1;

    private static final String TAG = "AbstractAction";

    protected final Context mContext;

    private final Object mActionLock = new Object();

    protected AbstractAction(Context context) {
        mContext = context;
    }

    /**
     * Start the action
     */
    public final int start(Intent intent) {
        // A throwable from onStart is logged and answered with RESPONSE_FAILURE; otherwise callers
        // get what onStart returned.
        synchronized(mActionLock) {
            try {
                return onStart(intent);
            } catch (Throwable ex) {
                Logger.e(TAG, ex, " Error starting action");
                return RESPONSE_FAILURE;
            }
        }
    }

    /**
     * Stop the action
     */
    public final int stop(Intent intent) {
        synchronized(mActionLock) {
            try {
                return onStop(intent);
            } catch (Throwable ex) {
                Logger.e(TAG, ex, " Error stopping action");
                return RESPONSE_FAILURE;
            }
        }
    }

    /**
     * Reset the action
     */
    public final int reset(Intent intent) {
        synchronized(mActionLock) {
            try {
                return onReset(intent);
            } catch (Throwable ex) {
                Logger.e(TAG, ex, " Error resetting action");
                return RESPONSE_FAILURE;
            }
        }
    }

    /**
     * Query if this action is supported by the device
     *
     * @return <code>true</code> if this action is supported, <code>false</code> otherwise.
     */
    public final boolean isSupported() {
        // Unlike the other entry points, this does not catch exceptions, so one thrown by
        // onSupported reaches the caller.
        synchronized(mActionLock) {
            return onSupported();
        }
    }

    /**
     * Handle event received for this action
     */
    protected final void handleEvent(Intent intent) {
        synchronized(mActionLock) {
            try {
                onHandleEvent(intent);
            } catch (Throwable ex) {
                Logger.e(TAG, ex, " Error handling event");
            }
        }
    }

    protected abstract int onStart(Intent intent);

    protected abstract int onStop(Intent intent);

    protected abstract int onReset(Intent intent);

    protected abstract void onHandleEvent(Intent intent);

    /**
     * By default an action counts as supported on every device.
     */
    protected boolean onSupported() {
        return true;
    }
}
