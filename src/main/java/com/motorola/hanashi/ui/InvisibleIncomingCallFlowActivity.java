/*
 * Runs a voice-driven incoming-call flow: once text-to-speech is ready it announces the caller,
 * listens for an answer or ignore command, and then answers or ends the ringing call through
 * TelecomManager. Completion of each spoken utterance drives the sequence: the prompt for state
 * index 0 starts recognition, while the answer and ignore utterances trigger the call action and
 * the error and finish utterances close the flow. A CommandTimer bounds each listening window and
 * allows one spoken retry, and two counters allow one retry after an unmatched result. A touch,
 * any user interaction, or a call state other than ringing ends the flow. The
 * mCallAnsweredViaVoice flag lets the phone-state listener turn on the speakerphone after a voice
 * answer.
 */
package com.motorola.hanashi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;
import com.motorola.hanashi.stt.STTHelper;
import com.motorola.hanashi.tts.TTSHelper;
import com.motorola.hanashi.util.AnalyticsHelper;
import com.motorola.hanashi.util.HanashiUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This activity lets the user answer or ignore an incoming call.
 */
public class InvisibleIncomingCallFlowActivity extends BaseFlowActivity implements
        TTSHelper.TTSHelperListener, STTHelper.STTHelperListener {

    private static final String TAG = "InvisibleIncomingCallFlowActivity";

    /**
     * Returned by getFlowTag and passed to every analytics event logged by this flow.
     */
    private static final String CHECKIN_TAG = "IncomingCallAnswer";
    /**
     * The only prompt state registered, at index 0. It is also reused as an utterance id, so
     * finishing any utterance spoken under it restarts listening.
     */
    private static final String PROMPT_0 = "INCOMING CALL";
    /**
     * Utterance id whose completion finishes the flow at once.
     */
    private static final String PROMPT_END = "FINISH";
    /**
     * Utterance id whose completion answers the ringing call.
     */
    private static final String PROMPT_END_ANSWER = "ANSWERING THE CALL";
    /**
     * Utterance id whose completion ends the call and then finishes the flow.
     */
    private static final String PROMPT_END_IGNORE = "IGNORING THE CALL";
    /**
     * Created lazily in onResume and reused afterwards. Touch, interaction and recognition
     * callbacks call it without a null check, so they rely on onResume having run first.
     */
    private CommandTimer mCommandTimer;
    /**
     * Length of the listening window in milliseconds. The ticks at the interval below are ignored.
     */
    private final long startTime = 4000;
    private final long interval = 1000;

    /**
     * Filled from an intent extra in onCreate and spoken in the announcement unless it is replaced
     * by the unknown-number string.
     */
    String mCaller = "";
    boolean mIsCallerOnContactList = false;
    private PhoneStateListener mPhoneStateListener;
    private Toast mToast;
    /**
     * Counts results that matched neither command list. It is never reset, so the second miss in a
     * flow ends it.
     */
    int mDidNotUnderstandCount = 0;
    /**
     * Counts ERROR_NO_MATCH errors and is reset to 0 by any successful recognition, so only two
     * consecutive no-matches end with the generic error.
     */
    private int mNoMatchErrorCount = 0;

    private static final boolean ALLOW_TTS_THROUGH_SCO = false;
    /**
     * Written by answerCall just before the call is accepted, and read by the phone-state listener
     * on the OFFHOOK transition.
     */
    private boolean mCallAnsweredViaVoice = false;
    private boolean mRingerNotRestored = true;

    /**
     * Sets up the overlay window, reads the caller extras and starts listening for call-state
     * changes before any prompt is spoken.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Create an invisible overlay window that is notified about
        // touches outside of it, so that a touch anywhere on the
        // screen ends the flow.
        WindowManager.LayoutParams wmLayoutParams =
                new WindowManager.LayoutParams(
                     WindowManager.LayoutParams.WRAP_CONTENT,
                     WindowManager.LayoutParams.WRAP_CONTENT,
                     WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                     WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                     WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                     PixelFormat.TRANSLUCENT);
        // No dimming is applied behind the overlay, so the screen underneath stays as it was.
        wmLayoutParams.dimAmount = 0.0f;
        getWindow().setAttributes(wmLayoutParams);
        setContentView(R.layout.focus_stealer);

        final Intent caller = getIntent();
        mCaller = caller.getStringExtra("com.motorola.hanashi.intent.extra.CONTACT_NAME");
        mIsCallerOnContactList = caller.getBooleanExtra(
                "com.motorola.hanashi.intent.extra.CONTACT_ALREADY_EXIST", false);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "The caller name is: " + mCaller);
        }

        // Registered here rather than in onResume, so a call that stops ringing during the
        // announcement still closes the flow.
        registerPhoneStateListener();

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        am.setMode(AudioManager.MODE_NORMAL);
    }

    @Override
    public String getFlowTag() {
        return CHECKIN_TAG;
    }

    /**
     * FLAG_WATCH_OUTSIDE_TOUCH makes touches beyond this window arrive as ACTION_OUTSIDE. Such a
     * touch cancels the timer and any help toast and ends the flow, and the event is still passed
     * to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "The user has touched down on the screen!");
            }

            unsilenceRingerOnUiThread();
            mCommandTimer.cancel();
            if (null != mToast) {
                mToast.cancel();
                mToast = null;
            }
            finishFlow();
        }

        return super.onTouchEvent(event);
    }

    /**
     * Index 0 is PROMPT_0. getIndexForPromptString later maps an utterance id back to this index.
     */
    @Override
    protected void populatePromptStates() {
        // Clear any prompt states that may have been accidentally carried
        // over
        getFlowMachine().clearPromptState();
        getFlowMachine().addPromptState(PROMPT_0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onResume");
        }

        // Keeping the single instance across resumes also keeps its hasPromptedForRetry flag, so
        // the retry allowance is not renewed.
        if (null == mCommandTimer) {
            mCommandTimer = new CommandTimer(startTime, interval);
        }

        // Any phone-state broadcast finishes the flow. This registration is paired with the
        // unregister call in onPause.
        IntentFilter f = new IntentFilter();
        f.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(mIncomingCallReceiver, f);

        // Silencing is posted to the main looper rather than run inline.
        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
          @Override
          public void run() {
            silenceRinger();
          }
        });
    }

    /**
     * Stops the countdown and call-state callbacks. The broadcast receiver was already removed in
     * onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mCommandTimer) {
            mCommandTimer.cancel();
        }
        unregisterPhoneStateListener();
    }

    /**
     * Dismisses the help toast and requests unsilencing. In this class unsilencing only logs.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (null != mToast) {
            mToast.cancel();
            mToast = null;
        }

        unsilenceRingerOnUiThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mToast) {
            mToast.cancel();
            mToast = null;
        }

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onPause");
        }

        unsilenceRingerOnUiThread();

        // onPause can run without a matching registration, and unregisterReceiver throws
        // IllegalArgumentException in that case, so the exception is caught and logged.
        try {
            unregisterReceiver(mIncomingCallReceiver);
        } catch (IllegalArgumentException e) {
            Logger.w(TAG, "Tried to unregister a non-exist receiver");
        }
    }

    /**
     * Any key, touch or trackball interaction ends the flow with the same cleanup as an outside
     * touch.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onUserInteraction");
        }

        unsilenceRingerOnUiThread();
        mCommandTimer.cancel();

        if (null != mToast) {
            mToast.cancel();
            mToast = null;
        }

        finishFlow();
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        super.onUtteranceCompleted(utteranceId);

        // The utterance id tells which prompt just finished. Ids not named here, such as
        // RECOGNIZER_ERROR and STT_TIMEOUT_ERROR, reach the switch below, where any index other
        // than 0 finishes the flow after 1500 ms.
        if (utteranceId.equals("STT_RECOGNIZER_ERROR")) {
            // give the error message time to play fully
            // before finishing the flow
            finishFlowWithDelay(1500);
        } else if (utteranceId.equals(PROMPT_END_ANSWER)) {
            // The flow is not finished here. The OFFHOOK state that follows the answer finishes it
            // through the phone-state listener.
            answerCall();
        } else if (utteranceId.equals(PROMPT_END_IGNORE)) {
            endCall();
            finishFlow();
        } else if (utteranceId.equals(PROMPT_END)) {
            finishFlow();
        } else {
            switch (getFlowMachine().getIndexForPromptString(utteranceId)) {
                case 0:
                    startRecognizer(15);
                    // The on-screen help toast is shown only on KitKat and earlier.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        showHelpTextToast();
                    }
                    break;
                default:
                    finishFlowWithDelay(1500);
                    break;
            }
        }
    }

    /**
     * The toast is built on the main looper and kept in mToast, so the speech, error, touch and
     * lifecycle paths can cancel it.
     */
    private void showHelpTextToast() {
        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.answer_or_ignore_toast,
                        null);

                TextView text = (TextView) layout.findViewById(R.id.text);
                // fromHtml lets the prompt string carry markup into the toast text.
                text.setText(Html.fromHtml(getResources().getString(
                        R.string.prompt_incoming_call_say_answer_or_ignore)));

                mToast = new Toast(getApplicationContext());
                mToast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                mToast.setDuration(Toast.LENGTH_LONG);
                mToast.setView(layout);
                mToast.show();
            }
        });
    }

    /**
     * Posts unsilenceRinger to the main looper. In this class that method only logs. The log line
     * below is written before the posted task runs.
     */
    private void unsilenceRingerOnUiThread() {
        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
          @Override
          public void run() {
            unsilenceRinger();
          }
        });

        if (Logger.DEVELOPMENT) {
          Logger.d(TAG, "Unsilencing ringer");
        }
    }

    /**
     * Runs once text-to-speech is ready. It sets the prompt state to index 0 and speaks the
     * announcement under that state's id, so its completion starts recognition.
     */
    @Override
    public void onInitComplete(boolean success) {
        super.onInitComplete(success);

        String caller = mCaller;
        getFlowMachine().moveToPromptStateForIndex(0);

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // With a wired headset plugged in, the ringer is silenced as soon as the announcement
        // starts.
        if (audioManager.isWiredHeadsetOn()) {
            Handler updateUi = new Handler(Looper.getMainLooper());
            updateUi.post(new Runnable() {
                @Override
                public void run() {
                    silenceRinger();
                }
            });
        }

        // If the current locale is other than US and there
        // is no name found for this number in the contacts list then
        // use "unknown number" instead of its number while TTS prompt
        Locale currentLocale = Locale.getDefault();
        // Example: with the default locale en_GB and a caller not in contacts, the unknown_number
        // string replaces mCaller. With Locale.US, mCaller is spoken whatever the contact flag is.
        if (!currentLocale.equals(Locale.US) && mIsCallerOnContactList == false) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Current Locale is " + currentLocale);
            }
            caller = getString(R.string.unknown_number);
        }

        TTSHelper ttsHelper = getTTSHelper();
        if (ttsHelper != null) {
            ttsHelper.speak(
                    String.format(getResources().getString(
                            R.string.prompt_incoming_call_from), caller)
                            + getResources().getString(
                                    R.string.prompt_incoming_call),
                    getFlowMachine().getPromptStateForIndex(0), true, false);
        } else {
            // Without the announcement, no utterance completes, so recognition never starts in
            // this path.
            Logger.w(TAG, "TTSHelper has not yet been successfully instantiated");
        }
    }

    @Override
    public void onRecognitionStarted() {
        super.onRecognitionStarted();

        // The 4000 ms window starts only once the recognizer is actually listening, and the ringer
        // is silenced for that window.
        mCommandTimer.start();

        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            @Override
            public void run() {
                silenceRinger();
            }
        });
    }

    @Override
    public void onRecognitionSuccess(ArrayList<String> recognizedStrings) {
        super.onRecognitionSuccess(recognizedStrings);

        // Cancelling first keeps the timer from also speaking a timeout prompt over the result
        // handling.
        mCommandTimer.cancel();
        unsilenceRingerOnUiThread();
        mNoMatchErrorCount = 0;

        AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(), "Recognition_Success");

        String[] checkedStrings = getResources().getStringArray(R.array.prompt_match_answer);
        String[] checkedIgnoreStrings = getResources().getStringArray(R.array.prompt_match_ignore);

        // Only state index 0 has commands. Any other state plays the failure sound and ends after
        // 1500 ms.
        switch (getFlowMachine().getCurrentPromptStateIndex()) {
            case 0:
                promptZeroFlow(checkedStrings, checkedIgnoreStrings, recognizedStrings);
                break;
            default:
                playFailureSound();
                finishFlowWithDelay(1500);
                break;
        }
    }

    @Override
    public void onRecognitionError(int error) {
        super.onRecognitionError(error);

        // Only a missing match gets a spoken prompt
        if (error == SpeechRecognizer.ERROR_NO_MATCH) {
            mNoMatchErrorCount++;

            if (mNoMatchErrorCount < 2) {
                playFailureSound();
                getTTSHelper().speak(getResources().getString(
                        R.string.prompt_did_not_understand_generic),
                        getFlowMachine().getCurrentPromptState(), true);
            } else {
                playFailureSound();
                getTTSHelper().speak(getResources().getString(R.string.prompt_recognizer_generic_error),
                        "RECOGNIZER_ERROR", true);
            }
        }

        AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(), "Recognition_Error");

        // The timer is stopped for every error code, and the toast is dismissed on the main
        // looper.
        mCommandTimer.cancel();
        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            @Override
            public void run() {
                if (null != mToast) {
                    mToast.cancel();
                    mToast = null;
                }
            }
        });
    }

    /**
     * Once the speaker stops, the timer is cancelled, so the coming result or error decides the
     * outcome instead of a timeout.
     */
    @Override
    public void onEndOfSpeech() {
        super.onEndOfSpeech();

        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            @Override
            public void run() {
                if (null != mToast) {
                    mToast.cancel();
                    mToast = null;
                }
            }
        });
        mCommandTimer.cancel();
    }

    /**
     * Only the help toast is dismissed when speech begins. The timer keeps running until end of
     * speech.
     */
    @Override
    public void onBeginningOfSpeech() {
        super.onBeginningOfSpeech();

        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            @Override
            public void run() {
                if (null != mToast) {
                    mToast.cancel();
                    mToast = null;
                }
            }
        });
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        super.onRmsChanged(rmsdB);
        // can be used for animation during listening phase
    }

    @Override
    public void onVolumeLevelChanged(int percent) {
        super.onVolumeLevelChanged(percent);
        // can be used for animation during listening phase
    }

    /**
     * Counts down 4000 ms from the start of recognition and ignores ticks. It is cancelled on end
     * of speech, result, error or touch, so it fires only when nothing usable arrived in that
     * window. hasPromptedForRetry belongs to the one timer of this screen, so the single retry is
     * allowed once per flow.
     */
    public class CommandTimer extends CountDownTimer {
        private boolean hasPromptedForRetry = false;

        public CommandTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        /**
         * On the first expiry, recognition is cancelled and a random timeout prompt is spoken
         * under PROMPT_0, so its completion starts another listening window and timer run. On a
         * later expiry, the timeout error is spoken under STT_TIMEOUT_ERROR.
         */
        @Override
        public void onFinish() {
            playFailureSound();
            if (!hasPromptedForRetry) {
                getSTTHelper().cancel();
                getTTSHelper().speak(
                        HanashiUtils.getRandomStringFromArray(
                                InvisibleIncomingCallFlowActivity.this,
                                R.array.prompt_time_out_answer_or_ignore),
                        PROMPT_0, true, false);
                hasPromptedForRetry = true;
            } else {
                unsilenceRingerOnUiThread();
                getSTTHelper().cancel();
                getTTSHelper().speak(
                        getResources().getString(
                                R.string.prompt_recognizer_timeout_error),
                        "STT_TIMEOUT_ERROR", true, false);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // IGNORE
        }
    }

    /**
     * The answer list is checked first, so a result that matches both lists answers the call.
     * Ignore words use the matcher variant that also accepts expletives.
     */
    private void promptZeroFlow(String[] checkedStrings, String[] checkedIgnoreStrings, ArrayList<String> matches) {
        final boolean matchAnswer = HanashiUtils.checkForArraySingleWordMatch(
                checkedStrings, matches);

        if (matchAnswer) {
            playSuccessSound();
            getTTSHelper().speak(
                    HanashiUtils.getRandomStringFromArray(this,
                            R.array.prompt_call_answer), PROMPT_END_ANSWER, true, false);
        } else if (HanashiUtils
                .checkForArraySingleWordMatchWithExpletives(checkedIgnoreStrings,
                                                            matches)) {
            playSuccessSound();
            getTTSHelper().speak(
                    HanashiUtils.getRandomStringFromArray(this,
                            R.array.prompt_call_ignore), PROMPT_END_IGNORE, true, false);
        } else {
            playFailureSound();
            // Example: the first miss sets the count to 1 and re-prompts under PROMPT_0, so
            // listening resumes. The second sets it to 2 and speaks the generic error under
            // STT_RECOGNIZER_ERROR, whose completion finishes the flow after 1500 ms.
            mDidNotUnderstandCount++;
            if (mDidNotUnderstandCount < 2) {
                getTTSHelper().speak(
                        getResources().getString(
                                R.string.prompt_did_not_understand_answer_or_ignore),
                        getFlowMachine().getPromptStateForIndex(0), true, false);
            } else {
                playFailureSound();
                getTTSHelper().speak(getResources().getString(
                        R.string.prompt_recognizer_generic_error), "STT_RECOGNIZER_ERROR", true, false);
            }
        }
    }

    /**
     * Every ACTION_PHONE_STATE_CHANGED broadcast received while resumed finishes the flow,
     * whatever the new state is.
     */
    private BroadcastReceiver mIncomingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishFlow();
        }
    };

    /**
     * Accepts the ringing call through TelecomManager. Any failure, including a missing service or
     * a thrown exception, is only logged.
     */
    private void answerCall() {
        try {
            TelecomManager telecomService = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);

            if (telecomService == null) {
                Logger.w(TAG, "Telecom service object is null");
                return;
            }

            // The flag must be set before the call is answered. The OFFHOOK state that follows is
            // recognised as a voice answer only if it is already true, and only then is the
            // speakerphone turned on.
            mCallAnsweredViaVoice = true;
            telecomService.acceptRingingCall();
        } catch (Throwable ex) {
            Logger.e(TAG, "Telecom manager error ", ex);
        }
    }

    /**
     * Ends the current call through TelecomManager. A missing service is logged and skipped, and
     * any thrown exception is caught and logged.
     */
    private void endCall()
    {
        try {
            TelecomManager telecomService = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);

            if (telecomService == null) {
                Logger.w(TAG, "Telecom service object is null");
                return;
            }

            telecomService.endCall();
        } catch (Throwable ex) {
            Logger.e(TAG, "Telecom manager error ", ex);
        }
    }

    private void turnOnSpeakerPhone() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Do not set speaker phone if headset is connected or if speaker phone or
        // bluetooth is already on
        if (!HanashiUtils.isWiredHeadsetPlugged(getApplicationContext()) &&
                  false == audioManager.isSpeakerphoneOn() &&
                  false == audioManager.isBluetoothScoOn() &&
                  false == HanashiUtils.isBluetoothAvailable(getApplicationContext(), 1)) {
            // The audio mode is switched to in-call before the speaker is routed.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            // When isAOVPreInstalled reports true, the speaker request is sent as a broadcast
            // carrying SPEAKER_STATE=true, and AudioManager is not touched directly.
            if (HanashiUtils.isAOVPreInstalled(getApplicationContext())) {
                Intent speakerphoneIntent = new Intent();
                speakerphoneIntent.setAction("com.motorola.audiomonitor.AOV_CALL");
                speakerphoneIntent.putExtra("SPEAKER_STATE", true);
                sendBroadcast(speakerphoneIntent);
            } else {
                audioManager.setSpeakerphoneOn(true);
            }

            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "!!! Turned on speakerphone");
            }
        }
    }

    /**
     * Creates the call-state listener and registers it with TelephonyManager for
     * LISTEN_CALL_STATE.
     */
    private void registerPhoneStateListener() {
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);

                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "onCallStateChanged, state: ", state);
                }

                // Example: answerCall sets the flag and accepts, the state becomes OFFHOOK, the
                // speakerphone is requested on the main looper, and the check below finishes the
                // flow.
                if ((TelephonyManager.CALL_STATE_OFFHOOK == state) && mCallAnsweredViaVoice) {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Call picked up using voice prompt");
                    }

                    Handler updateUi = new Handler(Looper.getMainLooper());
                    updateUi.post(new Runnable() {
                        @Override
                        public void run() {
                            turnOnSpeakerPhone();
                        }
                    });
                }

                // Both IDLE and OFFHOOK end the flow. Only RINGING keeps it open.
                if (TelephonyManager.CALL_STATE_RINGING != state) {
                    finishFlow();
                }
            }
        };

        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Registered phone state listener");
        }
    }

    /**
     * LISTEN_NONE stops all callbacks. The null check skips the call if the listener was never
     * created.
     */
    private void unregisterPhoneStateListener() {
        if (null != mPhoneStateListener) {
            TelephonyManager telManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Unregistered phone state listener");
            }
        }
    }

    /**
     * Looks up a silenceRinger method declared on the runtime class of the telecom service and
     * invokes it reflectively. Any lookup or invocation failure is caught and logged, and the
     * ringer keeps sounding.
     */
    @Override
    public void silenceRinger()
    {
        Method silenceRingerMethod;
        try {
            TelecomManager telecomService = (TelecomManager)getSystemService(Context.TELECOM_SERVICE);

            if (telecomService == null) {
                Logger.w(TAG, "Telephony service object is null");
                return;
            }

            Class c = telecomService.getClass();
            silenceRingerMethod = c.getDeclaredMethod("silenceRinger");

            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "silenceRingerMethod: ", silenceRingerMethod);
            }

            if (silenceRingerMethod != null) {
                silenceRingerMethod.invoke(telecomService);
                Logger.d(TAG, "Silence ringer is invoked");
            } else {
                Logger.w(TAG, "Unable to invoke silenceRinger() in Telecom service");
            }
        } catch (Throwable ex) {
            Logger.e(TAG, ex, "Telecom manager error");
        }
    }

    /**
     * Only logs. Each unsilenceRingerOnUiThread call in this flow ends here.
     */
    @Override
    public void unsilenceRinger() {
        Logger.d(TAG, "Unsilence ringer do nothing");
    }
}
