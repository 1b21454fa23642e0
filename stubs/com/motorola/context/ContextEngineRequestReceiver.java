/*
 * Reads string extras whose keys start with ContextEngineProvider.EXTRA and hands subscribe,
 * cancel and feedback events to the provider given in the constructor; any other event, and
 * feedback that is not a Map, is dropped silently.
 */
package com.motorola.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Stand-in for the context engine app's request receiver (action
 * com.motorola.context.engine.REQUEST, guarded by com.motorola.context.permission.CONTEXT), which
 * can't be had here: subscribe and subscribe_cancel add and drop a subscription, feedback changes
 * the rows of {@link ContextEngineProvider}.
 */
public class ContextEngineRequestReceiver extends BroadcastReceiver {
    public static final String ACTION_REQUEST = "com.motorola.context.engine.REQUEST";

    private final ContextEngineProvider mEngine;

    public ContextEngineRequestReceiver(ContextEngineProvider engine) {
        mEngine = engine;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        String extra = ContextEngineProvider.EXTRA;
        String event = intent.getStringExtra(extra + "EVENT");
        String publisher = intent.getStringExtra(extra + "PUBLISHER_KEY");
        String config = intent.getStringExtra(extra + "CONFIG");
        String requestId = intent.getStringExtra(extra + "REQUEST_ID");
        String consumerPackage = intent.getStringExtra(extra + "CONSUMER_PACKAGE");
        if ("subscribe".equals(event)) {
            mEngine.onSubscribe(publisher, config, requestId, intent.getStringExtra(extra + "CONSUMER"),
                    consumerPackage);
        } else if ("subscribe_cancel".equals(event)) {
            mEngine.onCancel(publisher, config, consumerPackage);
        } else if ("feedback".equals(event)) {
            Object feedback = intent.getSerializableExtra(extra + "FEEDBACK");
            if (feedback instanceof Map) {
                mEngine.onFeedback(publisher, (Map<String, String>) feedback);
            }
        }
    }
}
