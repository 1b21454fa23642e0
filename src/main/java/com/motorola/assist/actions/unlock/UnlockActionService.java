/*
 * Handles lock and unlock requests one at a time on the IntentService worker thread. Unlock binds
 * to the authentication service and sends it a Messenger message. The message holds an intent with
 * the trusted-location-entered action and a launch intent for the assist main screen; the thread
 * then blocks until a status reply or a timeout before unbinding. Lock needs no binding: it
 * broadcasts the exited action with the same launch intent, limited to receivers holding the
 * authentication permission. The clear-data and check-lock branches disable the action named by
 * the incoming action key.
 */
package com.motorola.assist.actions.unlock;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.motorola.assist.utils.ActionHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

/**
 * An IntentService that forwards lock and unlock requests to the trusted location service.
 */
public class UnlockActionService extends IntentService {
	private static final String TAG = "UnlockActionService";

	/**
	 * These values equal UnlockAction's lock and unlock actions, which is how its explicit intents
	 * select a branch here.
	 */
	static final String ACTION_LOCK_PHONE = "com.motorola.assist.actions.unlock.intent.action.LOCK_PHONE";

	static final String ACTION_UNLOCK_PHONE = "com.motorola.assist.actions.unlock.intent.action.UNLOCK_PHONE";

    private static final String EXTRA_ASSIST_PENDING_INTENT = "extra_assist_pending_intent";

    private static final String TRUSTED_LOC_PACKAGE_NAME = "com.motorola.authentication";
    private static final String TRUSTED_LOC_CLASS_NAME = "com.motorola.authentication.MotAuthenticationService";

    private static final int MSG_TRUSTED_LOCATION_ENTERED = 100;
    private static final int MSG_TRUSTED_LOCATION_ENTERED_STATUS = 101;
    private static final String ACTION_TRUSTED_LOCATION_ENTERED = "com.motorola.authentication.ACTION_TRUSTED_LOCATION_ENTERED";
    private static final String ACTION_TRUSTED_LOCATION_EXITED = "com.motorola.authentication.ACTION_TRUSTED_LOCATION_EXITED";

    /**
     * Each wait lasts at most ten seconds, so one unlock request can hold the worker thread for
     * about twenty seconds before the next queued intent runs.
     */
    private static final long BIND_SERVICE_TIMEOUT_MILLIS = 10000;
    private static final long REPLY_TIMEOUT_MILLIS = 10000;

    private static final String AUTHENTICATION_PERMISSION = "com.motorola.permission.AUTHENTICATION_CONTROL";


	public UnlockActionService() {
        super(TAG);
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		if (Logger.DEVELOPMENT)
            Logger.d(TAG, "onHandleIntent, intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));

		String action = intent.getAction();
        // Read once for all branches but used only by the clear-data and check-lock ones; a
        // missing extra reaches disableAction as null.
        String actionKey = intent.getStringExtra("com.motorola.assist.intent.extra.ACTION_KEY");

        if (ACTION_UNLOCK_PHONE.equals(action)) {
            onUnlockPhone();
        } else if (ACTION_LOCK_PHONE.equals(action)) {
            onLockPhone();
        } else if ("com.motorola.context.CLEAR_DATA".equals(action)) {

            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "onHandleEvent: User cleared data. Locking device.");

            ActionHelper.disableAction(this, actionKey);

        } else if (UnlockAction.ACTION_CHECK_LOCK_CREATED.equals(action)) {
            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "onHandleEvent: checking lock created.");

            if (!AndroidUtils.isLockCreated(this)) {
                if (Logger.DEVELOPMENT)
                    Logger.d(TAG, "onHandleEvent: isLockCreated = false, disabling unlock action");

                ActionHelper.disableAction(this, actionKey);
            }

        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
	}

	private void onUnlockPhone() {
		if (Logger.DEVELOPMENT)
		    Logger.d(TAG, "unlockDevice");

        // A new connection for each request gives every unlock its own binder and unbound flag, so
        // a finished exchange does not affect a later one; bind returns only once the exchange
        // ends or times out.
        TrustedLocationConnection connection = new TrustedLocationConnection(getApplicationContext());
        connection.bind(MSG_TRUSTED_LOCATION_ENTERED, ACTION_TRUSTED_LOCATION_ENTERED);
	}

	private void onLockPhone() {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "lockDevice");

        Intent assistPendingIntent = new Intent(Intent.ACTION_MAIN);
        assistPendingIntent.setClassName("com.motorola.contextual.smartrules2","com.motorola.assist.ui.screens.MainActivity");

        Intent locationIntent = new Intent (ACTION_TRUSTED_LOCATION_EXITED);
        locationIntent.putExtra(EXTRA_ASSIST_PENDING_INTENT,assistPendingIntent);

        // Nothing is bound and no reply is awaited here, so locking does not wait on the
        // authentication service.
        sendBroadcast(locationIntent, AUTHENTICATION_PERMISSION);

	}

    /**
     * Runs on the main looper, apart from the worker thread blocked in bind, so its unbind call
     * can take mLock and wake that wait.
     */
    final static class IncomingHandler extends Handler {

        private TrustedLocationConnection mLocationConnection;
        private IncomingHandler(Looper mainLooper,
                TrustedLocationConnection incomingMessenger) {
            super(mainLooper);
            mLocationConnection = incomingMessenger;
        }

        @Override
        public void handleMessage(Message msg) {
            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "Incoming handler message: "+ msg + "   Status: " + msg.arg1 );

            // The status reply ends the exchange with the trusted location service
            if (msg.what == MSG_TRUSTED_LOCATION_ENTERED_STATUS)
                mLocationConnection.unbind();
            else super.handleMessage(msg);
        }
    }

    /**
     * Acts both as the ServiceConnection and as the shared monitor between the worker thread
     * waiting in bind and the main-thread callbacks that store the binder or end the exchange.
     */
    private static final class TrustedLocationConnection implements ServiceConnection {

        private IBinder mBinder;
        private boolean mBound = false;
        /**
         * Set by the first unbind, which turns later unbind calls into no-ops, since both the
         * reply handler and the code after the reply wait call it.
         */
        private boolean mUnbound = false;
        private final Object mLock = new Object();
        private final Context mContext;

        private TrustedLocationConnection(Context context){
            mContext = context;
        }

        void bind(int msgId, String action){
            synchronized (mLock) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(TRUSTED_LOC_PACKAGE_NAME, TRUSTED_LOC_CLASS_NAME));
                try {
                    mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
                } catch (SecurityException se) {
                    Logger.e(TAG, "Bind error to " + TRUSTED_LOC_CLASS_NAME + "  Error: " + se.getMessage());
                    return;
                }

                if (Logger.DEVELOPMENT)
                    Logger.d(TAG, "Bind service, status: ", mBound);

                if (mBound) {
                        // Wait for onServiceConnected
                        try {
                            // wait releases mLock, which lets onServiceConnected, delivered on the
                            // main thread, enter its block, store the binder and notify.
                            mLock.wait(BIND_SERVICE_TIMEOUT_MILLIS);
                        } catch (InterruptedException ex) {
                                if (Logger.DEVELOPMENT)
                                    Logger.d(TAG, ex, "Interrupted while waiting to bind");
                        }
                }

                // mBinder is still null when bindService returned false or the connection callback
                // did not arrive before the wait ended.
                if(mBinder == null) {
                    Logger.e(TAG, "Unable to bind to trusted location service");
                    if (mBound)
                        unbind();
                } else {

                    Messenger mMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper(), this));
                    Messenger mService = new Messenger(mBinder);

                    Intent assistPendingIntent = new Intent(Intent.ACTION_MAIN);
                    assistPendingIntent.setClassName("com.motorola.contextual.smartrules2","com.motorola.assist.ui.screens.MainActivity");

                    Intent locationIntent = new Intent (action);
                    locationIntent.putExtra(EXTRA_ASSIST_PENDING_INTENT,assistPendingIntent);

                    // arg1 and arg2 are sent as 0, the intent travels as the message's obj, and
                    // replyTo directs the service's status reply to IncomingHandler.
                    Message msg = Message.obtain(null, msgId, 0, 0, locationIntent);
                    try {
                        msg.replyTo = mMessenger;
                        mService.send(msg);
                    } catch (RemoteException e) {
                        Logger.e(TAG, "Unable to unlock phone - Remote Exception: " + e.getMessage());
                        unbind();
                        return;
                    }

                    // Wait for the status reply, which unbinds and notifies
                    try {
                        mLock.wait(REPLY_TIMEOUT_MILLIS);
                    } catch (InterruptedException ex) {
                        if (Logger.DEVELOPMENT)
                            Logger.d(TAG, ex, "Interrupted while waiting for reply");
                    }
                    // Reached after a reply, a timeout or an interrupt; after a reply the handler
                    // has already unbound, so the mUnbound check makes this call a no-op.
                    unbind();
                }
            }
        }

        void unbind() {
            synchronized (mLock) {
                if (mUnbound) return;
                mUnbound = true;
                if (Logger.DEVELOPMENT) Logger.d(TAG, "Unbinding from service");
                mContext.unbindService(this);
                mLock.notify();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mLock) {
                mBinder = service;
                if (Logger.DEVELOPMENT)
                    Logger.d(TAG, "onServiceConnected, mBinder: ", mBinder);

                mLock.notify();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mLock) {
                if (Logger.DEVELOPMENT)
                    Logger.d(TAG, "onServiceDisconnected");
                // Only mBound is cleared here; mBinder keeps the old reference.
                mBound = false;
            }
        }
    }
}
