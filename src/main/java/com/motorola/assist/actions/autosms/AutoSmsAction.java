/*
 * Sends an automatic text reply to a favorite contact whose call rang and went unanswered while
 * the action is active. Start, stop and reset record the mode and action keys, persisting them as
 * the last keys, and clear the stored call state. Start and stop also turn the
 * IncomingCallReceiver component on or off through AndroidUtils. Phone-state broadcasts then
 * arrive through handleEvent. Call state, the last incoming number, the message log and the custom
 * message are kept in AutoSmsActionPrefs per mode key, so a RINGING-to-IDLE change can be detected
 * across separate events.
 */
package com.motorola.assist.actions.autosms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.assist.actions.AbstractAction;
import com.motorola.assist.actions.utils.FavoritesManager;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;

public class AutoSmsAction extends AbstractAction {

    private static final String ANALYTICS_DESCRIPTION = "autoReply";

    private static final String TAG = "AutoSmsAction";

    private static final String SMS_SENT_URI = "content://sms/sent";
    private static final String SMS_SENT_ADDRESS_COL = "address";
    private static final String SMS_SENT_BODY_COL = "body";

    private static final Object sLock = new Object();

    private static AutoSmsAction sInstance;

    private String mModeKey;
    private String mActionKey;

    protected AutoSmsAction(Context context) {
        super(context);
    }

    /**
     * The first caller's context is kept for the life of the singleton, and contexts passed later
     * are ignored.
     */
    public static AutoSmsAction getInstance(Context context) {
        synchronized(sLock) {
            if (sInstance == null) {
                sInstance = new AutoSmsAction(context);
            }
        }
        return sInstance;
    }

    @Override
    protected int onStart(Intent intent) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onStart");
        setModeKey(intent);
        setActionKey(intent);
        // Clearing first means a RINGING state left from an earlier session cannot pair with a
        // later IDLE and look like a missed call.
        clearCallStates();
        listenForIncomingCallEvents(true);
        return RESPONSE_SUCCESS;
    }

    @Override
    protected int onStop(Intent intent) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onStop");
        setModeKey(intent);
        setActionKey(intent);
        clearCallStates();
        listenForIncomingCallEvents(false);
        return RESPONSE_SUCCESS;
    }

    @Override
    protected int onReset(Intent intent) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onReset");
        setModeKey(intent);
        setActionKey(intent);
        clearCallStates();
        // Reset also drops the custom messages stored for this mode.
        AutoSmsActionPrefs.clearCustomMessages(mContext, mModeKey);
        return RESPONSE_SUCCESS;
    }

    @Override
    protected void onHandleEvent(Intent intent) {
        String intentAction = intent.getAction();
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intentAction)) {
            onPhoneStateChanged(intent);
        } else {
            Logger.w(TAG, "Unhandled intent: ", intentAction);
        }
    }

    private void onPhoneStateChanged(Intent intent) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onPhoneStateChanged: ", intent.toUri(Intent.URI_INTENT_SCHEME));
        // A fresh instance has no mode key in memory, so the key last persisted by setModeKey is
        // used instead.
        if (mModeKey == null) {
            mModeKey = getLastModeKey();
        }
        if (!TextUtils.isEmpty(mModeKey)) {
            handleCallState(intent);
        } else {
            Logger.e(TAG, "onPhoneStateChanged: modeKey is empty");
        }
    }

    private void handleCallState(Intent intent) {
        String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // This must be read before setLastCallState at the end overwrites it, because each event
        // is judged as a change from the old state to the new one.
        String lastCallState = getLastCallState(); // get last call state before setting
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "Call states, new: ", callState, ", last: ", lastCallState);

        // Example: a stored RINGING followed by IDLE means the call was never answered, so it
        // counts as a missed call. A stored OFFHOOK followed by IDLE is an ordinary hang-up and
        // only clears the number.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(callState)) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(lastCallState)) {
                handleMissedCall();
            }
            clearLastIncomingNumber();
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(callState)) {
            // The number is recorded only when the previous stored state is IDLE or OFFHOOK. A
            // repeated RINGING broadcast keeps the number already stored.
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(lastCallState) ||
                    TelephonyManager.EXTRA_STATE_OFFHOOK.equals(lastCallState)) {
                if (Logger.DEVELOPMENT) Logger.d(TAG, "Phone ringing for incoming call");
                String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // A missing caller number is stored as an empty string.
                if (TextUtils.isEmpty(incomingNumber)) {
                    setLastIncomingNumber("");
                } else {
                    // incoming call
                    setLastIncomingNumber(incomingNumber);
                }
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState)) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(lastCallState)) {
                // Call answered, no need to do anything
            }
            clearLastIncomingNumber();
        }

        // The new state is stored on every event, including ones that match none of the branches,
        // so the next event compares against it.
        setLastCallState(callState);
    }

    /**
     * Only numbers that FavoritesManager reports as favorites get a reply.
     */
    private void handleMissedCall() {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "Missed call");
        String incomingNumber = getLastIncomingNumber();
        boolean isFavorite = isFavorite(incomingNumber);
        if (isFavorite) {
            handleCallEnded(incomingNumber);
        }
    }

    private void handleCallEnded(String userNumber) {
        // Skipped when AutoSmsActionPrefs already lists the number in this mode's message log.
        // clearCallStates empties that log on start, stop and reset.
        if (!isAlreadyInMessageLog(userNumber)) {
            String msgText = getMessage();
            // Analytics uses the persisted last keys rather than the in-memory fields.
            AnalyticsHelper.logActionEvent(mContext, TAG, getLastModeKey(), getLastActionKey(), ANALYTICS_DESCRIPTION, "ACTIVE");
            sendSms(userNumber, msgText);
        }
    }

    private void clearCallStates() {
        clearLastCallState();
        clearLastIncomingNumber();
        clearMessageLog();
    }

    private void sendSms(String number, String message) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "sendSms: number = ", number, ", message = ", message);
        SmsManager smsManager = SmsManager.getDefault();
        try {
            // divideMessage splits text longer than one SMS into parts that are sent as one
            // multipart message. The null pending intents request no sent or delivery callbacks.
            smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(message), null, null);
            ContentValues values = new ContentValues();
            values.put(SMS_SENT_ADDRESS_COL, number);
            values.put(SMS_SENT_BODY_COL, message);
            ContentResolver cr = mContext.getContentResolver();
            // Records the reply as a row in the sent-SMS content provider with address and body
            // columns. A failure here is caught together with send failures.
            cr.insert(Uri.parse(SMS_SENT_URI), values);
        // we will not hear if message was not sent.
        } catch (Throwable ex) {
            Logger.e(TAG, ex, " Send sms message error");
        }
    }

    private boolean isFavorite(String incomingNumber) {
        return FavoritesManager.getInstance(mContext).isFavorite(incomingNumber);
    }

    /**
     * The key is persisted as well. A missing extra stores null, which later makes
     * onPhoneStateChanged log an empty mode key.
     */
    private void setModeKey(Intent intent) {
        mModeKey = intent.getStringExtra("com.motorola.assist.intent.extra.MODE_KEY");
        setLastModeKey();
    }

    private void setActionKey(Intent intent) {
        mActionKey = intent.getStringExtra("com.motorola.assist.intent.extra.ACTION_KEY");
        setLastActionKey();
    }

    String getModeKey() {
        return mModeKey;
    }

    private void clearMessageLog() {
        AutoSmsActionPrefs.clearMessageLog(mContext, mModeKey);
    }

    private boolean isAlreadyInMessageLog(String number) {
        return AutoSmsActionPrefs.isAlreadyInMessageLog(mContext, mModeKey, number);
    }

    private String getMessage() {
        return AutoSmsActionPrefs.getCustomMessage(mContext, mModeKey);
    }

    private String getLastCallState() {
        return AutoSmsActionPrefs.getLastCallState(mContext, mModeKey);
    }

    private void setLastCallState(String callState) {
        AutoSmsActionPrefs.setLastCallState(mContext, mModeKey, callState);
    }

    private void clearLastCallState() {
        AutoSmsActionPrefs.clearLastCallState(mContext, mModeKey);
    }

    private String getLastIncomingNumber() {
        return AutoSmsActionPrefs.getLastIncomingNumber(mContext, mModeKey);
    }

    private void setLastIncomingNumber(String number) {
        AutoSmsActionPrefs.setLastIncomingNumber(mContext, mModeKey, number);
    }

    private void clearLastIncomingNumber() {
        AutoSmsActionPrefs.clearLastIncomingNumber(mContext, mModeKey);
    }

    private void listenForIncomingCallEvents(boolean listen) {
        // With the receiver component disabled, phone-state broadcasts stop being delivered to
        // this action.
        AndroidUtils.setComponentEnabled(mContext, IncomingCallReceiver.class, listen);
    }

    private void setLastModeKey() {
        AutoSmsActionPrefs.setLastModeKey(mContext, mModeKey);
    }

    private String getLastModeKey() {
        return AutoSmsActionPrefs.getLastModeKey(mContext);
    }

    private void setLastActionKey() {
        AutoSmsActionPrefs.setLastActionKey(mContext, mActionKey);
    }

    private String getLastActionKey() {
        return AutoSmsActionPrefs.getLastActionKey(mContext);
    }
}
