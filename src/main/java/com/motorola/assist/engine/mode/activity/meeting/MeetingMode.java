/*
 * Single process-wide meeting mode built on AbstractMode. It turns CONTEXT_CHANGE broadcasts into
 * startMode or endMode calls according to the STATE extra, passing along the mode token. On boot
 * it asks the context engine to subscribe by broadcasting a REQUEST that stays inside its own
 * package. MeetingModeReceiver is the one receiver class it reports to the base class.
 */
package com.motorola.assist.engine.mode.activity.meeting;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.engine.mode.AbstractMode;
import com.motorola.assist.engine.mode.AbstractModeOpContext;
import com.motorola.assist.external.CEConsts;
import com.motorola.contextaware.common.util.Logger;

public class MeetingMode extends AbstractMode implements MeetingModeConsts, CEConsts {
    public static final String KEY = "meeting";
    private static final Class<?>[] sMeetingReceivers = new Class[]{MeetingModeReceiver.class};
    private static final Object sLock = new Object();
    private static MeetingMode sInstance;

    /**
     * Created lazily under sLock, so concurrent first calls still share one instance.
     */
    public static MeetingMode getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new MeetingMode(context);
            }
            return sInstance;
        }
    }

    private MeetingMode(Context context) {
        super(context);
    }

    protected String getModeKey() {
        return "meeting";
    }

    protected boolean isAssistContextEventSource() {
        return true;
    }

    protected Class<?>[] getModeReceivers() {
        return sMeetingReceivers;
    }

    protected void refreshState(AbstractModeOpContext modeOpContext, Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d("MeetingMode", "refreshState intent: " + intent.toUri(1));
        }
        String action = intent.getAction();
        // Only CONTEXT_CHANGE is acted on; other actions are just logged.
        if ("com.motorola.assist.context.CONTEXT_CHANGE".equals(action)) {
            String state = intent.getStringExtra("com.motorola.context.engine.intent.extra.STATE");
            String token = intent.getStringExtra("com.motorola.assist.mode.token");
            // Any STATE other than the start value, including a missing extra, ends the mode; the
            // token is used only when starting.
            if ("com.motorola.assist.mode.start".equals(state)) {
                startMode(modeOpContext, token);
            } else {
                endMode(modeOpContext);
            }
        } else {
            Logger.w("MeetingMode", "Unhandled intent: " + intent.toUri(1));
        }
    }

    protected void initModeOnBootCompleted() {
        requestContextChangeEvent("subscribe");
    }

    /**
     * The request carries the mode's MIME type and the request kind, such as "subscribe", in the
     * EVENT extra. setPackage keeps delivery inside this app.
     */
    protected void requestContextChangeEvent(String requestType) {
        Intent requestIntent = new Intent("com.motorola.assist.context.engine.REQUEST");
        requestIntent.setType(getModeMimeType());
        requestIntent.putExtra("com.motorola.context.engine.intent.extra.EVENT", requestType);
        requestIntent.setPackage(mContext.getPackageName());
        if (Logger.DEVELOPMENT) {
            Logger.d("MeetingMode", "Request meeting mode context change event: ", requestIntent.toUri(1));
        }
        mContext.sendBroadcast(requestIntent);
    }
}
