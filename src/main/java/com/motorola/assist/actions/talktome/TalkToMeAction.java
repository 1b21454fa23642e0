/*
 * Turns the talk-to-me feature on and off by broadcasting one intent to receivers in this app's
 * own package, with a boolean start extra: true when the action starts, false when it stops. A
 * single shared instance is created lazily under a lock. Whether the action is supported comes
 * from the device configuration default.
 */
package com.motorola.assist.actions.talktome;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.actions.AbstractAction;
import com.motorola.assist.device.DeviceConfigFactory;
import com.motorola.contextaware.common.util.Logger;

public class TalkToMeAction extends AbstractAction {

    private static final String TAG = "TalkToMeAction";

    private static final String ACTION_START_TALK_TO_ME = "com.motorola.hanashi.LAUNCH";
    private static final String EXTRA_START = "start";

    protected TalkToMeAction(Context context) {
        super(context);
    }

    private static final Object sLock = new Object();

    private static TalkToMeAction sInstance;

    /**
     * Returns the one shared instance; the context passed on the first call is the one kept, and
     * contexts from later callers are ignored.
     */
    public static TalkToMeAction getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new TalkToMeAction(context);
            }
            return sInstance;
        }
    }

    @Override
    protected int onStart(Intent intent) {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "onStart");

        sendTalkToMeIntent(true);

        return 0;
    }

    @Override
    protected int onStop(Intent intent) {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "onStop");

        sendTalkToMeIntent(false);

        return 0;
    }

    @Override
    protected int onReset(Intent intent) {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "onReset");

        return 0;
    }

    @Override
    protected boolean onSupported() {
        return DeviceConfigFactory.getInstance().isTalkToMeSupportedDefault();
    }

    @Override
    protected void onHandleEvent(Intent intent) {
        // There is nothing to do.
    }

    /**
     * setPackage limits delivery to receivers inside this same package, so the start and stop
     * broadcasts do not leave the app.
     */
    private void sendTalkToMeIntent(boolean start) {
        Intent i = new Intent(ACTION_START_TALK_TO_ME);
        i.putExtra(EXTRA_START, start);
        i.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(i);
    }

}
