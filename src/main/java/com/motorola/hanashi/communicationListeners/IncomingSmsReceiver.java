/*
 * Turns an incoming SMS into a spoken flow. It applies the same gates as the call receiver (valid
 * active mode, zen mode off, not set to vibrate, locale supported). It then decodes the first PDU
 * of an SMS_RECEIVED broadcast. If no flow activity is active and the phone is not in a call, it
 * asks CommunicationMediatorService to start the SMS flow with the body, sender and receipt time.
 * A message that arrives while a flow is active is dropped, not queued.
 */
package com.motorola.hanashi.communicationListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.CommunicationMediatorService;
import com.motorola.hanashi.R;
import com.motorola.hanashi.ui.BaseFlowActivity;
import com.motorola.hanashi.ui.FlowActivity;
import com.motorola.hanashi.util.HanashiUtils;

public class IncomingSmsReceiver extends BroadcastReceiver {

    private static final String TAG = "IncomingSmsListener";

    private static final String TAG_PRINT = TAG + " | ";

    /**
     * Sender and body of the first PDU from the last broadcast handled by this instance; both
     * start empty and are overwritten on each decoded message.
     */
    private String mMessageBody = "";

    private String mMessageSender = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEVELOPMENT)
            Logger.d(TAG, "onReceive, intent: ", intent.toUri(Intent.URI_INTENT_SCHEME));

        boolean validModeActive = HanashiUtils
                .isValidActiveAction(context.getApplicationContext());

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "valid mode active: ", validModeActive);
        }

        if (!validModeActive) {
            Logger.w(TAG, "Valid mode is not active. Incoming sms receiver should not be up");
        } else if (HanashiUtils.isZenModeOn(context)) {
            Logger.w(TAG, "Zen mode is on. Incoming SMS should not trigger Talk-to-me.");
        } else if (HanashiUtils.setToVibrate(context)) {
            Logger.w(TAG, "User set to vibrate mode. Incoming SMS should not trigger Talk-to-me.");
        } else if (context.getResources().getBoolean(R.bool.is_locale_supported)) {
            String action = intent.getAction();

            PreferenceManager.getDefaultSharedPreferences(context);
            boolean doTexts = true;

            if (!doTexts) {
                // user has opted not to handle SMS, likely while in Drive Mode

                if (Logger.DEVELOPMENT)
                    Logger.d(TAG,
                            "User has opted not to handle SMS, likely while Drive Mode is active");

            } else {
                // user receives some type of text. Check if this is SMS
                // or MMS.
                // TODO: We may want to check whether we supports MMS in the
                // future

                if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

                    // Only SMS_RECEIVED is handled, so other text actions, such as MMS, fall
                    // through with no effect; a broadcast with no extras also does nothing.
                    Bundle myBundle = intent.getExtras();
                    SmsMessage[] messages = null;
                    if (myBundle != null) {
                        try {
                            // If the pdus extra is missing, pdus is null and reading its length
                            // throws; the catch below absorbs this and logs only in development
                            // builds.
                            Object[] pdus = (Object[]) myBundle.get("pdus");
                            messages = new SmsMessage[pdus.length];
                            // An empty PDU array skips everything. The array is sized for every
                            // PDU, but only index 0 is decoded, so later segments of a multipart
                            // message are not included in the body.
                            if (messages.length > 0) {
                                // get the first index of messages because
                                // we'll assume that we are receiving only
                                // one message

                                // TODO: Future implementation should be able to
                                // handle multiple strings at once
                                messages[0] = SmsMessage.createFromPdu((byte[]) pdus[0]);

                                mMessageSender = messages[0].getOriginatingAddress();
                                mMessageBody = messages[0].getMessageBody();

                                if (Logger.DEVELOPMENT) {
                                    Logger.d(TAG, "BaseFlowActivity: " + BaseFlowActivity.IS_ACTIVE
                                            + " | Flow: "
                                            + FlowActivity.IS_ACTIVE);
                                }

                                // IS_ACTIVE is a static flag on each flow activity; if either is
                                // true, a flow is already showing and this message is not kept for
                                // later.
                                if (BaseFlowActivity.IS_ACTIVE || FlowActivity.IS_ACTIVE) {
                                    if (Logger.DEVELOPMENT) {
                                        Logger.d(TAG, "There's already a flow. Do nothing.");
                                    }
                                } else {
                                    TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                    AudioManager audioMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                                    int callState = telMan.getCallState();

                                    // The flow starts unless both conditions hold at once:
                                    // off-hook and audio mode IN_CALL. For example, off-hook with
                                    // audio mode IN_COMMUNICATION still starts it, and so does
                                    // ringing with audio mode IN_CALL.
                                    if (callState != TelephonyManager.CALL_STATE_OFFHOOK
                                            || audioMan.getMode() != AudioManager.MODE_IN_CALL) {
                                        // The timestamp passed is the time this receiver ran, not
                                        // the timestamp carried inside the SMS.
                                        CommunicationMediatorService.startSmsFlow(context,
                                                mMessageBody, mMessageSender,
                                                System.currentTimeMillis());
                                    }

                                    if (Logger.DEVELOPMENT) {
                                        Logger.d(TAG, "There's no active flow. Start the SMS flow");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (Logger.DEVELOPMENT)
                                Logger.d(TAG
                                        + "Something failed with getting the text messaging text",
                                        e.getMessage());
                        }
                    }
                }
            }
        }
    }
}
