/*
 * Static helpers around platform services: they switch manifest components on or off through the
 * package manager, launch an activity with fixed task flags while absorbing failures, read an
 * installed package's version code, register broadcast receivers, and ask the keyguard whether a
 * secure lock is set. The methods keep no shared state. The array form of setComponentEnabled only
 * feeds each class, in order, to the single-class form.
 */
package com.motorola.assist.utils;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.motorola.contextaware.common.util.Logger;

public class AndroidUtils {
    private static final String TAG = "AndroidUtils";

    /**
     * Private constructor so the class cannot be instantiated.
     */
    private AndroidUtils()
    {
        // only static methods available
    }

    /**
     * A null array logs a warning and returns, and an empty array does nothing. Each element is
     * passed on with the same enabled flag.
     */
    public static final void setComponentEnabled(Context context, Class<?>[] clazzArray, boolean enabled) {
        if(clazzArray == null)
        {
            Logger.w(TAG, "Component class array is null");
            return;
        }

        for (int count = clazzArray.length, i = 0; i < count; i++)
        {
            setComponentEnabled(context, clazzArray[i], enabled);
        }
    }

    /**
     * Reads the current setting first and writes only when it differs, so repeated calls cost no
     * write. A component still at COMPONENT_ENABLED_STATE_DEFAULT differs from both targets, so
     * its first call always writes. A null package manager makes the call do nothing.
     */
    public static final void setComponentEnabled(Context context, Class<?> clazz, boolean enabled) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "setComponentEnabled: ", clazz.getSimpleName(), ", enabled: ", enabled);
        }

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            // Maps true to ENABLED and false to DISABLED, never back to DEFAULT. Once written, the
            // manifest's own enabled value no longer applies.
            int componentState = (enabled ?
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

            int currentComponentState = pm.getComponentEnabledSetting(new ComponentName(context, clazz));

            if( currentComponentState != componentState){
                // DONT_KILL_APP keeps the app's process running while the component state changes.
                pm.setComponentEnabledSetting(new ComponentName(context, clazz), componentState,
                        PackageManager.DONT_KILL_APP);
            } else if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Component already in requested state: ", (componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED));
            }
        }
    }

    /**
     * Returns true only when the intent is non-null and startActivity returns without throwing. A
     * missing activity and any other throwable are both logged and reported as false.
     */
    public static final boolean startActivity(final Context context, final Intent intent)
    {
        boolean result = false;
        try
        {
            if (intent != null)
            {
                // setFlags replaces any flags the caller already put on the intent. NEW_TASK
                // allows a context that is not an activity to start it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
                result = true;
            }
        }
        catch (ActivityNotFoundException ex)
        {
            Logger.e(TAG, ex, " Activity not found for intent: ", intent);
        }
        catch (Throwable ex)
        {
            Logger.e(TAG, ex, " Unable to start activity for intent: ", intent);
        }

        return result;
    }

    /**
     * Returns the package's versionCode, or -1 when the package is not installed or no info comes
     * back. Flags 0 request no optional fields.
     */
    public static int getApplicationVersion(Context ctx, String pkgName)
    {
            PackageInfo pkInfo;
            try {
                pkInfo = ctx.getPackageManager().getPackageInfo(pkgName, 0);
                if(pkInfo != null)
                    return pkInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, "Unable to retrieve package version for package:"+ pkgName);
            }
            return -1;
    }



    /**
     * Registers a receiver for the app's own broadcasts: other apps can't reach it where the
     * platform lets a receiver say so (Android 13 and later).
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * True when the device lock is secured by a PIN, pattern or password, as reported by
     * KeyguardManager.isKeyguardSecure.
     */
    public static boolean isLockCreated(Context context){
        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }
}
