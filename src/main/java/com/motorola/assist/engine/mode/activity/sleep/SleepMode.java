/*
 * Runs sleep mode as one shared instance built on AbstractMode. After boot it broadcasts a
 * subscribe request for context-change events. Each CONTEXT_CHANGE intent then passed to
 * refreshState either starts the mode with the intent's token or ends it, depending on the state
 * extra. SleepModeReceiver is the only receiver class reported to the base class, and removing the
 * mode resets the stored sleep times through SleepContextEventUtils.
 */
package com.motorola.assist.engine.mode.activity.sleep;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.engine.mode.AbstractMode;
import com.motorola.assist.engine.mode.AbstractModeOpContext;
import com.motorola.contextaware.common.util.Logger;

public class SleepMode extends AbstractMode implements SleepModeConsts {
    private static final String TAG = "SleepMode";
    public static final String KEY = "sleep";
    private static final Object sLock;
    private static SleepMode sInstance;
    private static final Class<?>[] sSleepReceivers;

    static {
        sSleepReceivers = new Class[]{SleepModeReceiver.class};
        sLock = new Object();
        sInstance = null;
    }

    private SleepMode(Context context) {
        super(context);
    }

    /**
     * Creates the instance on the first call while holding sLock, so concurrent first calls build
     * only one. Later calls ignore their context argument and return the instance built with the
     * first one.
     */
    public static SleepMode getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new SleepMode(context);
            }
        }
        return sInstance;
    }

    protected String getModeKey() {
        return "sleep";
    }

    protected boolean isAssistContextEventSource() {
        return true;
    }

    protected Class<?>[] getModeReceivers() {
        return sSleepReceivers;
    }

    /**
     * The Intent arrives under the name context. A state extra equal to the start value starts the
     * mode; any other value, including a missing extra, ends it. Intents with any other action are
     * only logged.
     */
    protected void refreshState(AbstractModeOpContext modeOpContext, Intent context) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "refreshState intent: " + context.toUri(1));
        }
        String action = context.getAction();
        if ("com.motorola.assist.context.CONTEXT_CHANGE".equals(action)) {
            String state = context.getStringExtra("com.motorola.context.engine.intent.extra.STATE");
            String token = context.getStringExtra("com.motorola.assist.mode.token");
            if ("com.motorola.assist.mode.start".equals(state)) {
                startMode(modeOpContext, token);
            } else {
                endMode(modeOpContext);
            }
        } else {
            Logger.w(TAG, "Unhandled intent: " + context.toUri(1));
        }
    }

    protected void initModeOnBootCompleted() {
        requestContextChangeEvent("subscribe");
    }

    /**
     * The request carries the mode's MIME type and is limited to this app's package, so only
     * receivers inside the same app see the event.
     */
    protected void requestContextChangeEvent(String action) {
        Intent request = new Intent("com.motorola.assist.context.engine.REQUEST");
        request.setType(getModeMimeType());
        request.putExtra("com.motorola.context.engine.intent.extra.EVENT", action);
        request.setPackage(this.mContext.getPackageName());
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Request sleep mode context change event: ", request.toUri(1));
        }
        this.mContext.sendBroadcast(request);
    }

    protected void onModeRemoved() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onModeRemoved");
        }
        SleepContextEventUtils.resetTime(this.mContext);
    }
}
