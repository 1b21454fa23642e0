/*
 * Base for one mode: it holds the context and the ModeState object last applied to it, offers
 * no-op or fixed defaults that subclasses override, and carries the side effects that state
 * classes trigger. Enabling turns on the subclass's receiver classes and sends a subscribe
 * request; disabling sends a cancel and then turns them off. startMode and endMode do not change
 * state here but ask ModeManager to move the mode to status 5 or 2, and sendModeChangedIntent
 * broadcasts a resulting change.
 */
package com.motorola.assist.engine.mode;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.external.CEConsts;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

/**
 * Basic entity in CE
 */
public abstract class AbstractMode implements CEConsts {
    private static final String TAG = "Mode";

    public static final String ACTION_ASSIST_CONTEXT_CHANGE = "com.motorola.assist.context.CONTEXT_CHANGE";
    public static final String ACTION_ASSIST_CONTEXT_ENGINE_REQUEST = "com.motorola.assist.context.engine.REQUEST";
    public static final String ACTION_MODE_CHANGED = "com.motorola.assist.intent.action.MODE_CHANGED";

    public static final String MODE_START = "com.motorola.assist.mode.start";
    public static final String MODE_END = "com.motorola.assist.mode.end";

    public static final String EXTRA_MODE_CHANGED_STATUS = "com.motorola.context.engine.intent.extra.MODE_CHANGED_STATUS";
    public static final String EXTRA_MODE_CHANGED_PREV_STATUS = "com.motorola.context.engine.intent.extra.MODE_CHANGED_PREV_STATUS";

    private static final String MODE_MIME_TYPE_PRIMARY = "context";
    /**
     * Prefix of the form "context/" for mode MIME types.
     */
    static final String MODE_MIME_TYPE_PREFIX = MODE_MIME_TYPE_PRIMARY + "/";

    protected final Context mContext;
    /**
     * Current state object, written only through setModeState, which the policy calls after a
     * handled transition or on init.
     */
    private ModeState mModeState;

    protected AbstractMode(Context context) {
        mContext = context;
    }

    protected boolean isModeSupported() {
        return true;
    }

    protected boolean isAssistContextEventSource() {
        return false;
    }

    protected String getModeMimeType() {
        return ModeUtils.getMimeTypeFromModeKey(getModeKey());
    }

    protected String getModeConfig() {
        return null;
    }

    protected abstract String getModeKey();
    protected abstract Class<?>[] getModeReceivers();

    protected void setModeReceiversEnabled(boolean enabled) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "setModeReceiversEnabled: enabled = ", enabled);
        }

        // Applies the same enabled flag to every receiver class the subclass returns.
        AndroidUtils.setComponentEnabled(mContext, getModeReceivers(), enabled);
    }

    protected void initModeOnBootCompleted() {
        // do nothing by default
    }

    protected void reconfigure(Intent intent) {
        // do nothing by default
    }

    protected abstract void refreshState(AbstractModeOpContext op, Intent intent);
    protected abstract void requestContextChangeEvent(String operation);

    protected void onModeEnabled() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onModeEnabled");
        }

        setModeReceiversEnabled(true);
        requestContextChangeEvent("subscribe");
    }

    protected void onModeDisabled() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onModeDisabled");
        }

        // Runs in the reverse order of onModeEnabled, so the cancel request goes out while the
        // receivers are still enabled.
        requestContextChangeEvent("subscribe_cancel");
        setModeReceiversEnabled(false);
    }

    protected void onModeRemoved() {
        // do nothing by default
    }

    protected void startMode(AbstractModeOpContext op, String token) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Start mode: ", getModeKey(), ", token: ", token);
        }

        // 5: active status
        ModeManager mgr = ModeManager.getInstance(mContext);
        mgr.transitionMode(op, 5, token);
    }

    protected void endMode(AbstractModeOpContext op) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "End mode: ", getModeKey());
        }

        // 2: enabled status
        ModeManager mgr = ModeManager.getInstance(mContext);
        mgr.transitionMode(op, 2);
    }

    protected void sendModeChangedIntent(int status, int prevStatus) {
        Intent intent = new Intent(ACTION_MODE_CHANGED);
        // The type is by default derived from the mode key, so a listener can filter by type to
        // watch one mode. setPackage limits delivery to this app's own package.
        intent.setType(getModeMimeType());
        intent.putExtra(EXTRA_MODE_CHANGED_STATUS, status);
        intent.putExtra(EXTRA_MODE_CHANGED_PREV_STATUS, prevStatus);
        intent.setPackage(mContext.getPackageName());

        mContext.sendBroadcast(intent);
    }

    protected void sendDeactivateFeedback() {
        // do nothing by default
    }

    /**
     * Package-private and final, so only classes in this package, such as the policy, read or
     * replace the state object.
     */
    final ModeState getModeState() {
        return mModeState;
    }

    final void setModeState(ModeState modeState) {
        mModeState = modeState;
    }
}
