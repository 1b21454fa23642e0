/*
 * Runs a voice-driven flow screen that subclasses build on. On creation it prepares a full wake
 * lock and fetches the shared FlowMachine, then lets the subclass fill prompt states. It then
 * creates the TTS and STT helpers, stamps a flow id from the clock, and starts Bluetooth SCO when
 * a headset is present and the preference asks for it. While resumed it holds the wake lock, locks
 * the screen to its current rotation and listens for SCO-state and screen-off broadcasts, and
 * pause and stop undo these. Recognition failures are reported to analytics, and network or
 * generic failures speak a prompt whose completion ends the flow after 1.5 seconds.
 */
package com.motorola.hanashi.ui;

import static com.motorola.contextaware.common.util.Logger.DEVELOPMENT;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.view.WindowManager;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.CommunicationMediatorService;
import com.motorola.hanashi.R;
import com.motorola.hanashi.stt.STTHelper;
import com.motorola.hanashi.stt.STTManager;
import com.motorola.hanashi.tts.TTSHelper;
import com.motorola.hanashi.util.AnalyticsHelper;
import com.motorola.hanashi.util.FlowMachine;
import com.motorola.hanashi.util.HanashiUtils;

import java.util.ArrayList;

/**
 * Abstract flow activity that listens to both speech helpers; subclasses supply
 * populatePromptStates and getFlowTag and drive listening through startRecognizer, while this
 * class owns lifecycle, audio routing and teardown.
 */
public abstract class BaseFlowActivity extends NowSoundsActivity implements TTSHelper.TTSHelperListener,
        STTHelper.STTHelperListener {

    private static final String TAG = BaseFlowActivity.class.getSimpleName();;

    /**
     * One handler on the main looper, shared by every instance, so delayed recognize and finish
     * runnables always run on the UI thread; this class never removes what it posts, so a pending
     * runnable still runs after the activity pauses.
     */
    private static final Handler mRecognizerHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the class name until onCreate calls setFlowTag, after which it carries the subclass
     * tag used in detail analytics events.
     */
    public String FLOW_TAG = TAG;

    private AudioManager mAudioManager;

    private TTSHelper mHelper;
    private STTHelper mSTTHelper;

    private MediaPlayer mRecogStart;

    private FlowMachine mFlowMachine;
    /**
     * Static, so it reflects whichever instance changed it last: onCreate, onStart and onResume
     * set it true, while onPause and onStop set it false.
     */
    public static boolean IS_ACTIVE = false;

    /**
     * Utterance id given to the spoken error prompts, so onUtteranceCompleted can tell that such a
     * prompt ended and close the flow.
     */
    public static final String RECOGNIZER_ERROR = "RECOGNIZER_ERROR";

    /**
     * While true, onPause and onStop stop Bluetooth SCO; setScoContinue clears it so SCO outlives
     * leaving this screen, and only onCreate sets it true again.
     */
    private boolean mStopSco;

    /**
     * True only when this activity itself called startBluetoothSco in onCreate; reset by onPause
     * and onStop when they stop SCO.
     */
    private boolean mIsUsingSco;

    private PowerManager.WakeLock wl;

    /**
     * Configuration orientation (portrait or landscape) as of creation; it is not refreshed on
     * later changes.
     */
    private int mOrientation = 0;
    private int recognitionStarted = 0;

    private boolean mRequireRestart = false;

    /**
     * Static and overwritten by every onCreate with the current time in milliseconds, so all
     * instances report the id of the most recently created flow.
     */
    private static String mFlowId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A full wake lock keeps the screen on at full brightness; it is acquired in onResume and
        // released in onPause or onStop.
        this.wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);

        WindowManager.LayoutParams wndLayout = getWindow().getAttributes();
        // A dim amount of 1.0 fully darkens whatever is behind this window.
        wndLayout.dimAmount = 1.0f;
        getWindow().setAttributes(wndLayout);

        mOrientation = getResources().getConfiguration().orientation;
        //set up the flow machine
        mFlowMachine = FlowMachine.getInstance();

        //populate the flow machine prompt states
        populatePromptStates();

        IS_ACTIVE = true;
        //initialize the TTS helper
        mStopSco = true;
        mIsUsingSco = false;
        // Passing this as listener routes onInitComplete and onUtteranceCompleted back to this
        // activity.
        mHelper = new TTSHelper(getApplicationContext(), this);
        mSTTHelper =
                STTManager.getInstance().optSTTHelper(getApplicationContext(), this, "command_flow_object");
        setFlowTag();
        // Set after setFlowTag and before the first analytics event, so the flow_start event
        // already carries the tag and id.
        BaseFlowActivity.mFlowId = String.valueOf(System.currentTimeMillis());
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(),
                "flow_start");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useSCO =
                prefs.getBoolean(getResources().getString(R.string.prefkey_use_sco),
                        false);

        // Only three outcomes are logged: headset with SCO preference and SCO free starts SCO,
        // headset without the preference logs A2DP, and no headset logs none; with the preference
        // on but SCO unavailable or already on, nothing is logged and mIsUsingSco stays false.
        if (HanashiUtils.isBluetoothAvailable(this, BluetoothProfile.HEADSET)) {
            if (useSCO) {
                //Turn on SCO
                if (mAudioManager.isBluetoothScoAvailableOffCall()
                        && !mAudioManager.isBluetoothScoOn()) {

                    AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(),
                            "bt_used_sco");
                    mAudioManager.startBluetoothSco();
                    mIsUsingSco = true;
                }
            } else {
                AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(),
                        "bt_used_a2dp");
            }
        } else {

            AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(),
                    "bt_used_none");


        }

    }

    @Override
    public void onAttachedToWindow() {

        // Show over the lock screen and turn the screen on
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onAttachedToWindow();

    }

    @Override
    public void onStart() {
        super.onStart();
        IS_ACTIVE = true;

    }

    @Override
    protected void onResume() {

        super.onResume();
        IS_ACTIVE = true;
        if (DEVELOPMENT) {
            Logger.d(TAG, "onResume");
        }
        // Paired with the unregister in onStop, which catches IllegalArgumentException for the
        // case where the receiver is not registered.
        registerReceiver(mSCOHeadsetAudioState, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        this.wl.acquire();

        WindowManager window = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Display rotation 0 to 3 maps to portrait, landscape, reverse portrait and reverse
        // landscape, so the screen stays locked in the rotation it resumed in; for example
        // rotation 1 logs Landscape and requests SCREEN_ORIENTATION_LANDSCAPE.
        int orientation = window.getDefaultDisplay().getOrientation();

        if (orientation == 0) {
            AnalyticsHelper.logFlowDetailsEvent(this, FLOW_TAG, getFlowId(), "Screen_orientation",
                    "Portrait");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else if (orientation == 1) {
            AnalyticsHelper.logFlowDetailsEvent(this, FLOW_TAG, getFlowId(), "Screen_orientation",
                    "Landscape");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else if (orientation == 2) {
            AnalyticsHelper.logFlowDetailsEvent(this, FLOW_TAG, getFlowId(), "Screen_orientation",
                    "Reverse_Portrait");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (orientation == 3) {
            AnalyticsHelper.logFlowDetailsEvent(this, FLOW_TAG, getFlowId(), "Screen_orientation",
                    "Reverse_Landscape");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }

        IntentFilter fil = new IntentFilter();
        fil.addAction("android.intent.action.SCREEN_OFF");
        // Registered on the application context, so onPause must unregister it on that same
        // context.
        getApplicationContext().registerReceiver(this.mScreenOffReceiver, fil);

        // Rebuilds either helper if its reference is missing, using the same arguments as
        // onCreate.
        if (mHelper == null) {
            mHelper = new TTSHelper(getApplicationContext(), this);
        }
        if (mSTTHelper == null) {
            mSTTHelper =
                    STTManager.getInstance().optSTTHelper(getApplicationContext(), this, "command_flow_object");
        }
    }

    /**
     * Returns the orientation captured in onCreate, not the rotation read in onResume.
     */
    protected int getScreenOrientation() {
        return this.mOrientation;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order is flow machine, then the STT helper unless it is already nullified
        // (finishFlow may have destroyed it), then the TTS helper.
        mFlowMachine.destroy();
        if (!mSTTHelper.isNullified()) {
            mSTTHelper.cancel();
            mSTTHelper.destroy();
        }
        mHelper.shutdown();

    }

    @Override
    protected void onUserLeaveHint() {
        try {
            if (DEVELOPMENT) {
                Logger.d("OnUseLeaveHint, with: ",
                        "on user leave hint pressesd");
            }

            // Leaving through the home key ends the flow and clears the SMS info held by the
            // service; any exception is logged and swallowed so the super call still runs.
            finishFlow();
            CommunicationMediatorService.getSmsMachineInstance().clearSmsInfo();

        } catch (Exception e) {
            Logger.e("Exception in on menu",
                    "exception on menu");
        }

        super.onUserLeaveHint();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (DEVELOPMENT) {
            Logger.d(TAG, "Key event: Back button pressed");
        }

        // Logged after super, which by default finishes the activity.
        AnalyticsHelper.logFlowDetailsEvent(this, FLOW_TAG, getFlowId(), "User_exited",
                "Back_Button_Pressed");

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DEVELOPMENT) {
            Logger.d(TAG, "onStop");
        }

        IS_ACTIVE = false;
        // The lock is released only if held, since both onPause and onStop try to release it and
        // releasing an unheld wake lock throws.
        if (this.wl.isHeld()) {
            this.wl.release();
        }
        try {
            unregisterReceiver(mSCOHeadsetAudioState);
        } catch (IllegalArgumentException ex) {
            Logger.w(TAG, "onStop stopped an IllegalArgument Exception due to ", ex);
        }

        // SCO is stopped here unless setScoContinue was called first.
        if (mStopSco) {
            mAudioManager.stopBluetoothSco();
            mStopSco = true;
            mIsUsingSco = false;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (DEVELOPMENT) {
            Logger.d(TAG, "onPause");
        }
        if (this.wl.isHeld()) {
            this.wl.release();
        }
        try {
            getApplicationContext().unregisterReceiver(mScreenOffReceiver);
        } catch (IllegalArgumentException ex) {
            Logger.w(TAG, "onPause stopped an IllegalArgument Exception due to ", ex);
        }


        IS_ACTIVE = false;
        // Every pause logs flow_hard_stop, including the pause that follows a normal finishFlow.
        AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(), "flow_hard_stop");

        if (mStopSco) {
            mAudioManager.stopBluetoothSco();
            mStopSco = true;
            mIsUsingSco = false;
        }

    }

    /**
     * Can be called from any thread: the helpers are cancelled on the caller's thread and
     * finishing happens on the UI thread, and the isFinishing check makes repeated calls from
     * screen-off, leave hint and delayed finish harmless.
     */
    public void finishFlow() {
        if (DEVELOPMENT) {
            Logger.d(TAG, "System has requested finish flow");
        }

        if (!mSTTHelper.isNullified()) {
            mSTTHelper.cancel();
            mSTTHelper.destroy();
        }
        mHelper.cancel();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finish();
                }
               overridePendingTransition(0, android.R.anim.fade_out);
            }
        });
    }

    /**
     * Waits startDelay milliseconds on the main handler, stops SCO if it is on at that moment
     * (whatever mStopSco says), and then finishes the flow.
     */
    public void finishFlowWithDelay(long startDelay) {

        if (DEVELOPMENT) {
            Logger.d(TAG,
                    "Trying to finish flow with a delay.");
        }

        Runnable r = new Runnable() {
            public void run() {
                if (mAudioManager.isBluetoothScoOn()) {
                    mAudioManager.stopBluetoothSco();
                }
                finishFlow();

            }
        };
        mRecognizerHandler.postDelayed(r, startDelay);
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        if (DEVELOPMENT) {
            Logger.d(TAG,
                    "onUtteranceCompleted " + utteranceId);
        }
        // Both error ids end the flow 1.5 seconds after the prompt finishes, e.g. network error,
        // then spoken prompt, then completion, then a 1500 ms delay, then finishFlow; any other
        // utterance id is ignored here.
        if (utteranceId.equals(RECOGNIZER_ERROR)) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    finishFlowWithDelay(1500);
                }
            });
        } else if (utteranceId.equals("STT_TIMEOUT_ERROR")) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    finishFlowWithDelay(1500);
                }
            });
        }
    }

    @Override
    public void onInitComplete(boolean result) {
        if (DEVELOPMENT) {
            Logger.d(TAG,
                    "oninitComplete" + result);
        }
        if (DEVELOPMENT) {
            Logger.d(TAG,
                    "-- Stopping the timer");
        }
    }

    @Override
    public void onRecognitionStarted() {
        if (DEVELOPMENT) {
            Logger.d(TAG,
                    "onRecognitionStarted");
        }
        // Set to 1 here and back to 0 in onEndOfSpeech.
        this.recognitionStarted = 1;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // If listening begins while the screen is off, the flow ends at once instead of waiting
        // for speech.
        if (!powerManager.isScreenOn()) {
            finishFlow();
        }
    }

    @Override
    public void onRecognitionSuccess(ArrayList<String> results) {
        if (DEVELOPMENT) {
            Logger.d(TAG,
                    "onRecognitionSuccess");
        }
    }

    @Override
    public void onRecognitionError(int error) {
        if (DEVELOPMENT) {
            Logger.d(TAG,
                    "onRecognitionError");
        }
        // Speech timeout and no-match are only logged here and end nothing; network, server and
        // every other error play the failure sound and speak a prompt tagged RECOGNIZER_ERROR,
        // whose completion closes the flow.
        if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {

            AnalyticsHelper
                    .logFlowDetailsEvent(this, FLOW_TAG, getFlowId(),
                            "Recognition_Error", "Speech_timeout");
            if (DEVELOPMENT) {
                Logger.d(TAG,
                        "-- time out");
            }
        } else if (error == SpeechRecognizer.ERROR_NO_MATCH) {
            if (DEVELOPMENT) {
                Logger.d(TAG,
                        "-- no match");
            }
            AnalyticsHelper
                    .logFlowDetailsEvent(this, FLOW_TAG, getFlowId(),
                            "Recognition_Error", "No_Match");
        } else if (error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                || error == SpeechRecognizer.ERROR_SERVER
                || error == SpeechRecognizer.ERROR_NETWORK) {

            if (DEVELOPMENT) {
                Logger.d(TAG,
                        "-- network time out, server error, network error");
            }
            AnalyticsHelper
                    .logFlowDetailsEvent(this, FLOW_TAG, getFlowId(),
                            "Recognition_Error", "Network_or_server_issue");
            playFailureSound();
            getTTSHelper().speak(
                    getResources().getString(R.string.prompt_recognizer_network_error),
                    RECOGNIZER_ERROR, true);
        } else {

            if (DEVELOPMENT) {
                Logger.d(TAG,
                        "-- generic error");
            }

            AnalyticsHelper
                    .logFlowDetailsEvent(this, FLOW_TAG, getFlowId(),
                            "Recognition_Error", "Generic");
            playFailureSound();
            getTTSHelper().speak(
                    getResources().getString(R.string.prompt_recognizer_generic_error),
                    RECOGNIZER_ERROR, true);

        }

    }

    @Override
    public void onEndOfSpeech() {

        if (DEVELOPMENT) {
            Logger.d(TAG,
                    "onEndOfSpeech");
        }
        this.recognitionStarted = 0;
    }

    @Override
    public void onBeginningOfSpeech() {

        if (DEVELOPMENT) {
            Logger.d(TAG,
                    "onBeginningOfSpeech");
        }


    }


    @Override
    public void onBufferReceived(byte[] buffer) {

    }


    @Override
    public void onRmsChanged(float rmsdB) {


    }

    @Override
    public void onVolumeLevelChanged(int vol) {

    }

    /**
     * Called once from onCreate, after the flow machine is fetched and before the speech helpers
     * are created.
     */
    protected abstract void populatePromptStates();

    protected TTSHelper getTTSHelper() {
        return mHelper;
    }

    protected STTHelper getSTTHelper() {
        return mSTTHelper;
    }


    /**
     * The nullified check happens when the runnable runs, not when it is posted, because
     * finishFlow may destroy the STT helper during the delay.
     */
    public void startRecognizer(long startDelay) {
        Runnable r = new Runnable() {
            public void run() {
                if (getSTTHelper().isNullified()) {
                    Logger.w(TAG,
                            "STTHelper is already nullified");

                } else {

                    getSTTHelper().recognize("com.motorola.hanashi");
                }

            }
        };
        mRecognizerHandler.postDelayed(r, startDelay);
    }

    public FlowMachine getFlowMachine() {
        return mFlowMachine;
    }

    /**
     * Must already work during onCreate, since setFlowTag and the flow_start event call it there.
     */
    public abstract String getFlowTag();

    private void setFlowTag() {
        this.FLOW_TAG = getFlowTag();
    }

    protected boolean isFlowUsingSco() {
        return mIsUsingSco;
    }


    public static String getFlowId() {
        return mFlowId;
    }

    public PowerManager.WakeLock getWakeLock() {
        return this.wl;
    }

    /**
     * On a disconnected SCO state it calls stopBluetoothSco; the connected state and the -1
     * default for a missing extra take no action.
     */
    private final BroadcastReceiver mSCOHeadsetAudioState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Check the extra "extra state"
            int extraState = intent.getIntExtra(
                    AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            if (extraState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {

            } else if (extraState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                if (mAudioManager != null) {

                    mAudioManager.stopBluetoothSco();

                }
            }
        }
    };

    //Monitor for when the screen was turned off so we can end the flow.
    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        // Any screen-off broadcast received while resumed ends the flow immediately.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (DEVELOPMENT) {
                Logger.d(TAG, "Screen was turned off");
            }
            finishFlow();

        }
    };

    /**
     * Call before moving to another screen to keep SCO open, since onPause and onStop then skip
     * stopping it.
     */
    public void setScoContinue() {
        mStopSco = false;
    }

    public boolean isCustomSupportedForCurrentLocale() {
        boolean isSupported = false;
        // Read from resources, so the value follows the current locale's resource configuration.
        isSupported = getResources().getBoolean(R.bool.aov_custom_dictation_enabled);

        return isSupported;
    }

}
