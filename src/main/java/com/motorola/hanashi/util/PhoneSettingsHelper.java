package com.motorola.hanashi.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

/**
 * Helps with changing caller id readout settings (motorola settings provider utilities).
 * 
 */
public class PhoneSettingsHelper {
    private static final String TAG = "PhoneSettingsHelper";

    // TTS caller id readout 
    private static final String TTS_CALLER_ID_READOUT = "tts_caller_id_readout";
    private static final int RING_ONLY = 0;
    private static final int CALLER_ID_THEN_RING = 1;

    private static PhoneSettingsHelper sInstance;

    private SettingsObserver mSettingsObserver;
    // caller id state cache
    private int mCallerIdAvailable = MotorolaSettings.SETTING_UNKNOWN;

    private final Context mContext;

    public static final synchronized PhoneSettingsHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PhoneSettingsHelper(context);
        }
        return sInstance;
    }

    private PhoneSettingsHelper(Context context) {
        mContext = context;
    }

    public boolean isCallerIdReadoutAvailable() {
        // Checked once per instance. The cached AVAILABLE or UNAVAILABLE result is never queried
        // again, even if the setting appears later.
        if (mCallerIdAvailable == MotorolaSettings.SETTING_UNKNOWN) {
            // caller id readout status unknown, check it now and cache it
            mCallerIdAvailable = MotorolaSettings.getInstance(mContext).isIntSettingAvailable(
                    TTS_CALLER_ID_READOUT);
        }
        if (mCallerIdAvailable != MotorolaSettings.SETTING_AVAILABLE) {
            return false;
        }
        return true;
    }

    /**
     * Saves the current readout value and forces RING_ONLY. From then on, any change to the
     * setting drops the saved value, so restoreCallerIdReadout leaves the setting alone.
     */
    public void turnOffCallerIdReadout() {
        // save current settings before changing the caller id readout
        MotorolaSettings settings = MotorolaSettings.getInstance(mContext);
        // A missing setting reads as 0, which is RING_ONLY, so nothing is saved or changed.
        int currentCallerIdSetting = settings.getInt(TTS_CALLER_ID_READOUT, 0);

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Phone caller id readout setting: " + currentCallerIdSetting);
        }
        // if caller id readout is currently turned off, there's nothing to change and nothing to
        // restore
        if (currentCallerIdSetting != RING_ONLY) {
            // save old caller id readout state in shared preferences so it can be restored later;
            // ".commit()" writes it synchronously, before the value in motorola settings changes
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            sharedPreferences.edit()
                    .putInt(mContext.getString(R.string.prefkey_caller_id_readout),
                            currentCallerIdSetting).commit();

            // update caller id readout value
            settings.putInt(TTS_CALLER_ID_READOUT, RING_ONLY);

            // update  content observer
            updateObserver(true);
        }
    }

    /**
     * Unregisters first, so the observer is not left registered and does not fire for the restore
     * write below.
     */
    public void restoreCallerIdReadout() {
        // remove callerIdReadoutObserver, if existing
        updateObserver(false);

        // restore caller id readout
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        int oldCallerIdValue = sharedPreferences.getInt(
                mContext.getString(R.string.prefkey_caller_id_readout), -1);

        // -1 means nothing is saved: the readout was off, it was changed meanwhile, or it was
        // already restored.
        if (oldCallerIdValue != -1) {
            // update caller id readout in motorola settings
            MotorolaSettings.getInstance(mContext).putInt(TTS_CALLER_ID_READOUT, oldCallerIdValue);

            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Phone caller id readout restored to: " + oldCallerIdValue);
            }

            // remove old caller id readout value from shared preferences
            sharedPreferences.edit()
                    .remove(mContext.getString(R.string.prefkey_caller_id_readout)).apply();
        }
    }

    /**
     * Registers at most one observer. notifyForDescendants is false, so only this exact setting
     * URI is watched. onChange runs on the main thread through the main-looper Handler.
     */
    private void updateObserver(boolean register) {
        ContentResolver resolver = mContext.getContentResolver();
        try {
            if (register) {
                // create and register content observer
                if (mSettingsObserver == null) {
                    mSettingsObserver = new SettingsObserver(mContext, new Handler(Looper
                            .getMainLooper()));
                    Uri callerIdSettingUri = MotorolaSettings
                            .getUriFor(TTS_CALLER_ID_READOUT);
                    resolver.registerContentObserver(callerIdSettingUri, false, mSettingsObserver);
                }
            } else {
                // unregister content observer
                if (mSettingsObserver != null) {
                    resolver.unregisterContentObserver(mSettingsObserver);
                    mSettingsObserver = null;
                }
            }
        } catch (Throwable t) {
            Logger.e(TAG, "Error observing caller readout settings ", t);
        }
    }

    /**
     * Observe caller id readout changes done by the user and drop the saved value, so that the
     * user's new choice is kept.
     */
    private static final class SettingsObserver extends ContentObserver {

        private final Context mContext;

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        private SettingsObserver(Context context, Handler handler) {
            super(handler);
            mContext = context;
        }

        /**
         * Fires for any change to the watched URI, whatever its source.
         */
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Caller id settings changed");
            }

            // delete the saved caller id readout value from user preferences - respect the new
            // settings chosen by the user
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            sharedPreferences.edit()
                    .remove(mContext.getString(R.string.prefkey_caller_id_readout)).apply();
        }
    }
}
