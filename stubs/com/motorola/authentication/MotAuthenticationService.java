package com.motorola.authentication;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for the maker's authentication app (package com.motorola.authentication), which can't
 * be had here: the trusted-location part of its MotAuthenticationService. Its package carries the
 * meta-data that says trusted locations are supported (see {@link #packageInfo()}). Bound, it takes
 * the message "trusted location entered" (what 100, obj the entered intent with the app's intent
 * to open from the lock screen) and answers "entered status" (what 101, arg1 1 when the place is
 * now trusted, 0 when the message was not understood). The broadcast "trusted location exited",
 * which callers send under the authentication permission, ends the trust ({@link ExitReceiver}).
 * While a trusted location is entered, the device may be unlocked without its PIN.
 */
public class MotAuthenticationService extends Service {
    private static final String TAG = "MotAuthenticationService";

    public static final String PACKAGE = "com.motorola.authentication";
    public static final String PERMISSION = "com.motorola.permission.AUTHENTICATION_CONTROL";
    public static final String META_DATA_TRUSTED_LOCATIONS_V2 =
            "com.motorola.authentication.TRUSTED_LOCATIONS_FEATURE_V2_SUPPORTED";
    public static final String ACTION_TRUSTED_LOCATION_ENTERED =
            "com.motorola.authentication.ACTION_TRUSTED_LOCATION_ENTERED";
    public static final String ACTION_TRUSTED_LOCATION_EXITED =
            "com.motorola.authentication.ACTION_TRUSTED_LOCATION_EXITED";
    public static final String EXTRA_ASSIST_PENDING_INTENT = "extra_assist_pending_intent";

    static final int MSG_TRUSTED_LOCATION_ENTERED = 100;
    static final int MSG_TRUSTED_LOCATION_ENTERED_STATUS = 101;

    private static MotAuthenticationService sRunning;

    private Messenger mMessenger;
    private boolean mInTrustedLocation;
    private Intent mAssistIntent;

    /** The authentication app as the package manager knows it: its meta-data and this service. */
    public static PackageInfo packageInfo() {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        app.metaData = new Bundle();
        app.metaData.putBoolean(META_DATA_TRUSTED_LOCATIONS_V2, true);
        ServiceInfo service = new ServiceInfo();
        service.packageName = PACKAGE;
        service.name = MotAuthenticationService.class.getName();
        service.applicationInfo = app;
        service.exported = true;
        service.permission = PERMISSION;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = app;
        info.services = new ServiceInfo[] { service };
        return info;
    }

    /** The intent that binds this service, as its callers address it. */
    public static Intent bindIntent() {
        return new Intent().setComponent(new ComponentName(PACKAGE, MotAuthenticationService.class.getName()));
    }

    /** The service of this run, or null before it is created. */
    public static MotAuthenticationService get() {
        return sRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onMessage(msg);
            }
        });
        // The app runs one service: the first created in a run is the one bound.
        if (sRunning == null) {
            sRunning = this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        if (sRunning == this) {
            sRunning = null;
        }
        super.onDestroy();
    }

    /** Whether a trusted location is entered now. */
    public synchronized boolean isInTrustedLocation() {
        return mInTrustedLocation;
    }

    /** The caller's intent to open from the lock screen, handed with the last entry; or null. */
    public synchronized Intent getAssistIntent() {
        return mAssistIntent;
    }

    private void onMessage(Message msg) {
        if (msg.what != MSG_TRUSTED_LOCATION_ENTERED) {
            Log.w(TAG, "Unknown message: " + msg.what);
            return;
        }
        boolean entered = msg.obj instanceof Intent
                && ACTION_TRUSTED_LOCATION_ENTERED.equals(((Intent) msg.obj).getAction());
        if (entered) {
            Intent location = (Intent) msg.obj;
            synchronized (this) {
                mInTrustedLocation = true;
                mAssistIntent = location.getParcelableExtra(EXTRA_ASSIST_PENDING_INTENT);
            }
        }
        Log.i(TAG, "Trusted location entered: " + entered);
        if (msg.replyTo != null) {
            try {
                msg.replyTo.send(Message.obtain(null, MSG_TRUSTED_LOCATION_ENTERED_STATUS, entered ? 1 : 0, 0));
            } catch (RemoteException ex) {
                Log.w(TAG, "Caller gone: " + ex);
            }
        }
    }

    private synchronized void onExited() {
        mInTrustedLocation = false;
        Log.i(TAG, "Trusted location exited");
    }

    /**
     * The app's receiver of "trusted location exited", registered under the authentication
     * permission: hands the broadcast to the running service.
     */
    public static class ExitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MotAuthenticationService service = sRunning;
            if (service != null && ACTION_TRUSTED_LOCATION_EXITED.equals(intent.getAction())) {
                service.onExited();
            }
        }
    }
}
