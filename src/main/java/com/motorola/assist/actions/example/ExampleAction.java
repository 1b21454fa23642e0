package com.motorola.assist.actions.example;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.actions.AbstractAction;
import com.motorola.contextaware.common.util.Logger;

/**
 * Example action plug-in that has the bare minimum implementation to load and
 *   correctly start, stop, and reset.
 *
 * See the {@link AbstractAction} class for details on how these methods may be
 *   called.
 */
public class ExampleAction extends AbstractAction {
    private static final String TAG = "ExampleAction";

    private static ExampleAction sInstance = null;
    private static final Object sLock = new Object();

    /**
     * Creates the action with the Android context used by the starting, stopping,
     *   or resetting methods.
     *
     * @param ctx the Android context to be used by the starting, stopping, or resetting
     *            methods.
     */
    protected ExampleAction(Context ctx) {
        super(ctx);
    }

    /**
     * Provides singleton access to the example plug-in.
     *
     * @param ctx the Android context passed into the constructor.
     * @return the singleton instance of the plug-in.
     */
    public static ExampleAction getInstance(Context ctx) {
        // thread-safe singleton pattern
        synchronized (sLock) {
            // Only the first call constructs the instance. The context passed on later calls is
            // ignored, so the action keeps the context of its first caller.
            if (sInstance == null) {
                sInstance = new ExampleAction(ctx);
            }
        }
        return sInstance;
    }

    /**
     * Starting logic of the plug-in.
     *
     * @param i the intent that triggered the start of the plugin
     * @return the return code for the call of this method.
     */
    @Override
    protected int onStart(Intent i) {
        // Logging is gated on the development flag, so release builds skip building the message.
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onStart");
        }

        // Returns 0 and changes no state, so repeated starts have no further effect.
        return 0;
    }

    /**
     * Stopping logic of the plug-in.
     *
     * @param i the intent that triggered the stop of the plugin
     * @return the return code for the call of this method.
     */
    @Override
    protected int onStop(Intent i) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onStop");
        }

        return 0;
    }

    /**
     * Resets the state of the plug-in.
     *
     * @param i the intent that triggered the reset
     * @return the return code for the call of this method.
     */
    @Override
    protected int onReset(Intent i) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onReset");
        }

        // Nothing is kept between calls, so there is no state to clear here.
        return 0;
    }

    /**
     * Handles additional events sent through to the actions.
     *
     * See: {@link AbstractAction#onHandleEvent(Intent)} for details.
     *
     * @param i the intent that contains various information to be processed by the plug-in.
     */
    @Override
    protected void onHandleEvent(Intent i) {
        // this action does not handle any additional events.
    }

}
