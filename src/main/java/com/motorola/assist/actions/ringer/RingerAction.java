/*
 * Silences the ringer while a mode's ringer action runs, and lets chosen calls ring through.
 * onStart saves the current ringer mode to prefs, switches to silent or vibrate according to the
 * mode's vibrate option, and enables receiver components for ringer-mode, phone-state and
 * prefs-changed broadcasts. onStop disables them and restores the saved mode. Through
 * onHandleEvent, a ringer change made elsewhere ends the silencing without a restore. A ringing
 * favorite or repeated caller switches to normal ringing until the phone goes idle, and a prefs
 * change re-reads the options. Mode key, action key, saved ringer mode and time stamp are kept in
 * RingerActionPrefs, so a fresh instance can recover them.
 */
package com.motorola.assist.actions.ringer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.assist.actions.AbstractAction;
import com.motorola.assist.actions.utils.CallLogManager;
import com.motorola.assist.actions.utils.FavoritesManager;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

public class RingerAction extends AbstractAction {
    /**
     * Event names used in analytics here and by the config fragment.
     */
    protected static final String KEY_VIBRATE = "vibrate";
    protected static final String KEY_SILENCE = "silence";
    protected static final String KEY_CALLS_TWICE = "callsTwice";
    protected static final String KEY_FAVORITE_CALLS = "favoriteCalls";

    private static final String TAG = "RingerAction";
    /**
     * Guards creation of the single instance, so concurrent first calls build only one.
     */
    private static final Object sLock = new Object();
    /**
     * Built with the context passed on the first getInstance call; contexts passed in later calls
     * are ignored.
     */
    private static RingerAction sInstance;
    private final AudioManager mAudioManager;
    private String mAction;
    private String mModeKey;
    private String mActionKey;
    /**
     * Cached per-mode prefs. checkIfOptionsEnabled refreshes them before each decision that
     * depends on them.
     */
    private boolean mRingForFavoritesOption;
    private boolean mRingForMultipleCallsOption;
    private boolean mVibrateOption;

    /**
     * @param context
     */
    protected RingerAction(final Context context) {
        super(context);
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public static RingerAction getInstance(final Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new RingerAction(context);
            }
        }
        return sInstance;
    }

    @Override
    protected int onStart(final Intent startIntent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onStart");
        }

        mAction = startIntent.getAction();
        final String modeKey = startIntent.getStringExtra("com.motorola.assist.intent.extra.MODE_KEY");
        RingerNotificationUtil.sendNotificationWhenConflict(mContext, modeKey);
        // Must run before the option read, the time stamp and the saved ringer state, since each
        // of these is stored under mModeKey.
        setModeKey(startIntent);
        setActionKey(startIntent);
        checkIfOptionsEnabled();
        // Records the start time only when the repeated-calls option is on. Repeated calls are
        // counted from this time.
        setTimeStamp();

        startSilenceRinger();
        enableIncomingCallListener();

        // Enabled last, after the ringer and call listeners match the options just read.
        listenForPrefsChangedEvents(true);

        return 0;
    }

    @Override
    protected int onStop(final Intent stopIntent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onStop");
        }
        RingerNotificationUtil.cancelConflictNotification(mContext);
        mAction = stopIntent.getAction();
        // The stop intent's mode key is taken so the saved ringer state is read under that mode's
        // key.
        setModeKey(stopIntent);

        listenForPrefsChangedEvents(false);
        disableIncomingCallListener();

        // endSilenceRinger disables the ringer-mode receiver before restoring, so the restore is
        // not treated as an outside change.
        endSilenceRinger(true);
        clearTimeStamp();
        // Cleared last, so the steps above still run under the stored key.
        clearLastModeKey();

        return 0;
    }

    @Override
    protected int onReset(final Intent resetIntent) {
        return 0;
    }

    @Override
    protected void onHandleEvent(final Intent intent) {
        final String action = intent.getAction();

        if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
            // A ringer-mode broadcast is treated as a possible user override of the silencing.
            onCancelAction();
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            onPhoneStateChanged(intent);
        } else if ("com.motorola.assist.actions.ringer.ACTION_RINGER_ACTION_PREFS_CHANGED".equals(action)) {
            onActionPrefsUpdated(intent);
        } else {
            Logger.w(TAG, "Unhandled intent: ", action);
        }
    }

    /**
     * Ends the silencing without restoring the saved mode, so a change made elsewhere stays in
     * place. Unlike onStop, the last mode key is kept.
     */
    private void onCancelAction() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onCancelAction");
        }

        // The in-memory key can be null, for example on a fresh instance, so the last key stored
        // in prefs is used instead.
        if (mModeKey == null) {
            mModeKey = getLastModeKey();
        }

        // Options are re-read so isRingerSilenced compares against this mode's target ringer mode.
        checkIfOptionsEnabled();
        // The action's own ringer change is broadcast too, and may arrive after the listener is
        // back on: a ringer still in the mode this action set is no outside change.
        if (isRingerSilenced()) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "onCancelAction: ringer still silenced by this action");
            }
            return;
        }
        listenForPrefsChangedEvents(false);
        disableIncomingCallListener();
        // Passing false resets the saved state to -1 without applying it.
        endSilenceRinger(false);
        clearTimeStamp();
    }

    private void onPhoneStateChanged(final Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onPhoneStateChanged: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        }

        boolean handledByOtherCriteria = false;

        if (mModeKey == null) {
            mModeKey = getLastModeKey();
        }

        checkIfOptionsEnabled();

        // An empty key means no running mode, for example after onStop has stored an empty string.
        if (!TextUtils.isEmpty(mModeKey)) {
            final String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (phoneState != null) {
                if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    final String incomingNumber = intent
                            .getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if (incomingNumber != null) {
                        /* If this is in favorites list */
                        if (mRingForFavoritesOption && isFavorite(incomingNumber)) {
                            logCallOptions(KEY_FAVORITE_CALLS);
                            setRingerModeToNormal(incomingNumber);
                            handledByOtherCriteria = true;
                        }

                        /* If this number has called repeatedly since the stored time stamp */
                        if (mRingForMultipleCallsOption && !handledByOtherCriteria) {
                            // CallLogManager is given the number and the stored start time to
                            // decide whether this counts as a repeated call.
                            if (CallLogManager.isMultipleCalls(mContext, incomingNumber,
                                    getTimeStamp())) {
                                logCallOptions(KEY_CALLS_TWICE);
                                setRingerModeToNormal(incomingNumber);
                            }
                        }
                    }
                } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    // Any idle state re-silences the ringer and turns the ringer-mode receiver
                    // back on, including after calls that never rang through.
                    handleCallEnded();
                }
            }
        } else {
            Logger.e(TAG, "onPhoneStateChanged: modeKey is empty");
        }
    }

    /**
     * Uses the mode and action keys from prefs rather than the fields, so logging still works on a
     * fresh instance.
     */
    private void logCallOptions(final String callType) {
        AnalyticsHelper.logActionEvent(mContext, getLastModeKey(), getLastActionKey(), callType,
                "ACTIVE");
    }

    /**
     * This method will be called when the Action Prefs are updated. Action only needs to change if
     * this Action is currently running.
     *
     * @param startIntent
     */
    private void onActionPrefsUpdated(final Intent startIntent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onActionPrefsUpdated");
        }

        // Update Action details only if this Action is currently running
        final String incomingModeKey = startIntent
                .getStringExtra("com.motorola.assist.intent.extra.MODE_KEY");
        final String lastModeKeyFromPrefs = getLastModeKey();

        // Only a broadcast for the running mode is applied. For example, with "A" running, a
        // broadcast for "B" or one with no key changes nothing.
        if (incomingModeKey != null && incomingModeKey.equals(lastModeKeyFromPrefs)) {
            setModeKey(startIntent);
            // Captured before checkIfOptionsEnabled overwrites the field, so a switch between
            // silent and vibrate can be detected.
            final boolean prevVibrateOption = mVibrateOption;
            checkIfOptionsEnabled();
            // Zero means no start time is recorded. One is set now if the repeated-calls option is
            // on, and an existing one is kept so the counting window does not restart.
            if (getTimeStamp() == 0L) {
                setTimeStamp();
            }
            // Re-evaluated on each update; this also disables the call receiver when both
            // exception options are now off.
            enableIncomingCallListener();

            // only change the ringer mode if necessary
            if (prevVibrateOption != mVibrateOption) {
                // The ringer receiver is off around this switch, so the action's own change does
                // not reach onCancelAction.
                listenForRingerModeChangeEvents(false);
                setRingerToSilenced(true);
                listenForRingerModeChangeEvents(true);
            }
        }
    }

    /**
     * Also persisted to prefs so later events handled by a fresh instance can recover it.
     */
    private void setModeKey(final Intent intent) {
        mModeKey = intent.getStringExtra("com.motorola.assist.intent.extra.MODE_KEY");

        // Save modeKey to prefs for use later
        setLastModeKey();
    }

    private void setActionKey(final Intent intent) {
        mActionKey = intent.getStringExtra("com.motorola.assist.intent.extra.ACTION_KEY");

        setLastActionKey();
    }

    /**
     * If the ringer is already in the target mode, no state is saved and the ringer-mode receiver
     * is not enabled here.
     */
    private void startSilenceRinger() {
        // If ringer mode is already silenced when the Action goes active, don't set it.

        if (!isRingerSilenced()) {
            // The current mode is saved before it is changed, so onStop can restore it.
            setSavedRingerState(mAudioManager.getRingerMode());
            setRingerToSilenced(true);
            listenForRingerModeChangeEvents(true);
        } else if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "RingerMode is already set to SILENT");
        }
    }

    /**
     * -1 marks that nothing is saved. It is written on every call, so a second stop restores
     * nothing.
     */
    private void endSilenceRinger(final boolean revert) {
        listenForRingerModeChangeEvents(false);

        if (revert) {
            final int savedRingerState = getSavedRingerState();

            // For example, a saved RINGER_MODE_NORMAL is put back, while -1 leaves the ringer
            // untouched.
            if (savedRingerState != -1) {
                mAudioManager.setRingerMode(savedRingerState);

                logRingerAnalytics(false);
            }
        }

        setSavedRingerState(-1);
    }

    /**
     * The event is named vibrate or silence according to the current option, with status ACTIVE or
     * INACTIVE.
     */
    private void logRingerAnalytics(final boolean activeStatus) {
        if (activeStatus) {
            AnalyticsHelper.logActionEvent(mContext, getLastModeKey(), getLastActionKey(),
                    mVibrateOption ? KEY_VIBRATE : KEY_SILENCE, "ACTIVE");
        } else {
            AnalyticsHelper.logActionEvent(mContext, getLastModeKey(), getLastActionKey(),
                    mVibrateOption ? KEY_VIBRATE : KEY_SILENCE, "INACTIVE");
        }
    }

    /**
     * Acts only when the ringer is in the target mode. The receiver is disabled first, so the
     * switch to normal does not cancel the action, and handleCallEnded turns it back on.
     */
    private void setRingerModeToNormal(final String incomingNumber) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "setRingerModeToNormal: ", incomingNumber);
        }

        if (isRingerSilenced()) {
            listenForRingerModeChangeEvents(false);
            setRingerToSilenced(false);
        }
    }

    private void handleCallEnded() {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "handleCallEnded");
        }

        // set RingerMode back to silence if either silence or vibrate option had been selected.
        // skip if ringer already in appropriate state.
        if (!isRingerSilenced()) {
            setRingerToSilenced(true);
        }

        // Re-enabled even if it was never disabled, for example when the call was not let through.
        listenForRingerModeChangeEvents(true);
    }

    /**
     * With the vibrate option on, silencing sets VIBRATE; with it off, silencing sets SILENT.
     * Unsilencing always sets NORMAL.
     */
    private void setRingerToSilenced(final boolean silence) {
        int ringerMode;

        if (silence) {
            ringerMode = mVibrateOption ? AudioManager.RINGER_MODE_VIBRATE
                    : AudioManager.RINGER_MODE_SILENT;
            logRingerAnalytics(true);
        } else {
            ringerMode = AudioManager.RINGER_MODE_NORMAL;
            logRingerAnalytics(false);
        }

        mAudioManager.setRingerMode(ringerMode);
    }

    private boolean isFavorite(final String incomingNumber) {
        return FavoritesManager.getInstance(mContext).isFavorite(incomingNumber);
    }

    /**
     * This function determines whether the ringer is silenced taking into consideration the
     * settings for both silence and vibrate.
     */
    private boolean isRingerSilenced() {
        // The target mode depends on the option. For example, with the vibrate option on, a ringer
        // in SILENT counts as not silenced, so startSilenceRinger would switch it to VIBRATE.
        boolean isSilenced = false;

        if (mVibrateOption) {
            isSilenced = mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
        } else {
            isSilenced = mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        }

        return isSilenced;
    }

    private void setSavedRingerState(final int currentRingerMode) {
        // Stored per mode key, so each mode keeps its own saved ringer state.
        RingerActionPrefs.setSavedRingerState(mContext, mModeKey, currentRingerMode);
    }

    private int getSavedRingerState() {
        return RingerActionPrefs.getSavedRingerState(mContext, mModeKey);
    }

    private void checkIfOptionsEnabled() {
        mRingForFavoritesOption = RingerActionPrefs.getRingForFavoritesOption(mContext, mModeKey);
        mRingForMultipleCallsOption = RingerActionPrefs.getRingForMultipleCallsOption(mContext, mModeKey);
        mVibrateOption = RingerActionPrefs.getVibrateOption(mContext, mModeKey);

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "checkIfOptionsEnabled: mRingForFavoritesOption = ",
                    mRingForFavoritesOption);
            Logger.d(TAG, "checkIfOptionsEnabled: mRingForMultipleCallsOption = ",
                    mRingForMultipleCallsOption);
            Logger.d(TAG, "checkIfOptionsEnabled: mVibrateOption = ", mVibrateOption);
        }
    }

    /**
     * When the option is off, any existing stored time is left unchanged.
     */
    private void setTimeStamp() {
        if (mRingForMultipleCallsOption) {
            RingerActionPrefs.setTimeStamp(mContext, mModeKey, System.currentTimeMillis());
        }
    }

    private void clearTimeStamp() {
        // Zero is the no-start-time marker that onActionPrefsUpdated checks for.
        RingerActionPrefs.setTimeStamp(mContext, mModeKey, 0L);
    }

    private long getTimeStamp() {
        return RingerActionPrefs.getTimeStamp(mContext, mModeKey);
    }

    private void enableIncomingCallListener() {
        // The phone-state receiver is needed only when at least one exception option is on.
        if (mRingForFavoritesOption || mRingForMultipleCallsOption) {
            listenForIncomingCallEvents(true);
        } else {
            disableIncomingCallListener();
        }
    }

    private void disableIncomingCallListener() {
        listenForIncomingCallEvents(false);
    }

    private void listenForIncomingCallEvents(final boolean enabled) {
        // Listening is controlled by enabling or disabling the receiver component, so the setting
        // does not depend on this instance staying alive.
        AndroidUtils.setComponentEnabled(mContext, IncomingCallReceiver.class, enabled);
    }

    private void listenForRingerModeChangeEvents(final boolean enabled) {
        AndroidUtils.setComponentEnabled(mContext, RingerModeChangedReceiver.class, enabled);
    }

    private void listenForPrefsChangedEvents(final boolean enabled) {
        AndroidUtils.setComponentEnabled(mContext, RingerActionPrefsChangedReceiver.class, enabled);
    }

    private void setLastModeKey() {
        RingerActionPrefs.setLastModeKey(mContext, mModeKey);
    }

    private String getLastModeKey() {
        return RingerActionPrefs.getLastModeKey(mContext);
    }

    private void clearLastModeKey() {
        // An empty string marks that no mode is running; onPhoneStateChanged rejects it through
        // TextUtils.isEmpty.
        RingerActionPrefs.setLastModeKey(mContext, "");
    }

    private void setLastActionKey() {
        RingerActionPrefs.setLastActionKey(mContext, mActionKey);
    }

    private String getLastActionKey() {
        return RingerActionPrefs.getLastActionKey(mContext);
    }
}
