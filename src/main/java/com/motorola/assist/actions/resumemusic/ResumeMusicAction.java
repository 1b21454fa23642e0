/*
 * Resumes music playback when a headset is connected: on start it launches the user's chosen music
 * app and, two seconds later, broadcasts a media play key to that app. The chosen package is read
 * from shared preferences under KEY_SELECTED_MUSIC_APP_PKG, which the config activity writes; if
 * none is stored, the default package is saved first. The delayed broadcast is held in mHandler
 * and mRunnable so that a new start cancels one still pending. Stop, reset and events do nothing
 * beyond logging.
 */
package com.motorola.assist.actions.resumemusic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.motorola.assist.actions.AbstractAction;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.contextaware.common.util.Logger;

public class ResumeMusicAction extends AbstractAction {

    public static final String KEY_SELECTED_MUSIC_APP_PKG = "selected_music_app_pkg";
    public static final String DEFAULT_MUSIC_APP_PKG      = "com.google.android.music";
    public static final String ANALYTICS_CHOOSE_MUSIC     = "chooseMusic";

    private static ResumeMusicAction sInstance = null;
    private static final Object sLock = new Object();

    private static final String TAG = "ResumeMusicAction";

    /**
     * Bound to the main looper, so the delayed runnable runs on the main thread whatever thread
     * posts it.
     */
    Handler  mHandler  = new Handler(Looper.getMainLooper());
    /**
     * Last scheduled play-key runnable, kept so sendMediaButtonIntent can cancel it before
     * scheduling another.
     */
    Runnable mRunnable;

    // Delay for sending the play event after starting the application, in milliseconds
    static final long DELAY_SEND_EVENT = 2000;

    protected ResumeMusicAction(Context ctx) {
        super(ctx);
    }

    /**
     * Only the first caller's context is kept; later calls return the existing instance and ignore
     * ctx.
     */
    public static ResumeMusicAction getInstance(Context ctx) {
        // thread-safe singleton pattern
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new ResumeMusicAction(ctx);
            }
        }
        return sInstance;
    }

    @Override
    protected int onStart(Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onStart");
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Unless a wired headset or Bluetooth A2DP output is active, onStart returns 0 without
        // touching preferences or launching anything.
        if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()) {
            SharedPreferences pref = Prefs.getPreferences(mContext);
            String appPkg = pref.getString(KEY_SELECTED_MUSIC_APP_PKG, null);
            // commit writes synchronously, so the default is stored before it is used below.
            if (appPkg == null) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(KEY_SELECTED_MUSIC_APP_PKG, DEFAULT_MUSIC_APP_PKG);
                editor.commit();
                appPkg = DEFAULT_MUSIC_APP_PKG;
            }
            // If audio is already playing, neither the app launch nor the play key is sent.
            if (!isMusicActive(mContext)) {
                AnalyticsHelper.logActionEvent(mContext, TAG, intent, ANALYTICS_CHOOSE_MUSIC + " " + appPkg, "ACTIVE");
                PackageManager pkgMgr = mContext.getPackageManager();
                Intent i = pkgMgr.getLaunchIntentForPackage(appPkg);
                // A package with no launchable activity yields null; the launch is skipped but the
                // play key is still scheduled below.
                if (i != null) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    mContext.startActivity(i);
                }
                sendMediaButtonIntent(mContext, appPkg);
            }
        }
        return 0;
    }

    @Override
    protected int onStop(Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onStop");
        }

        return 0;
    }

    @Override
    protected int onReset(Intent intent) {
        if (Logger.DEVELOPMENT){
            Logger.d(TAG, "onReset");
        }
        return 0;
    }

    @Override
    protected void onHandleEvent(Intent i) {

    }

    private void sendMediaButtonIntent(final Context context, final String pkg) {
        // Removing the previous runnable means two starts within DELAY_SEND_EVENT give one
        // broadcast, e.g. starts at 0 ms and 1500 ms send one play key at 3500 ms.
        if ( mHandler != null && mRunnable != null ) {
            mHandler.removeCallbacks(mRunnable);
        }

        // rebuilt each time so the currently selected package is used
        mRunnable = new Runnable() {
            @Override
            public void run() {
                sendButtonIntent(context, pkg);
            }
        };

        mHandler.postDelayed(mRunnable, DELAY_SEND_EVENT);
    }

    private void sendButtonIntent(Context context, String pkg) {
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Only a key-down event is sent; no matching key-up follows.
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_MEDIA_PLAY);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "sendButtonIntent sent " + pkg);
        }
        i.putExtra(Intent.EXTRA_KEY_EVENT, key);
        // setPackage limits delivery to receivers in the selected app, so other media players do
        // not react.
        i.setPackage(pkg);
        context.sendBroadcast(i);
    }

    private boolean isMusicActive(Context context){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean musicActive = audioManager.isMusicActive();
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Music is active = " + musicActive);
        }

        return musicActive;
    }
}
