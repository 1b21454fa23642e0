/*
 * Base screen for a voice-interaction flow: it shows a fully dimmed dialog with prompt texts, a
 * cancel button and a sound-level fragment, and it reacts to the speech callbacks passed up from
 * the base class. Two countdown timers drive feedback. The slow timer starts when speech ends and,
 * after one second without a result or error, switches the secondary text to a slow-connection
 * notice. The dismiss timer starts when recognition starts or speech ends, stops when speech
 * begins or a result or error arrives, and after five seconds closes the flow. A proximity
 * listener, registered in onResume and removed in onPause, counts sensor events so that waving a
 * hand over the phone wobbles the dialog and then ends the flow.
 */
package com.motorola.hanashi.ui;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.CommunicationMediatorService;
import com.motorola.hanashi.R;
import com.motorola.hanashi.customviews.SoundLevelIndicator;
import com.motorola.hanashi.util.AnalyticsHelper;

import java.util.ArrayList;

public abstract class FlowActivity extends BaseFlowActivity {
    private static final Handler mRecognizerHandler = new Handler();
    /**
     * Static, so it is shared by every instance; reset in onCreate and set in onBeginningOfSpeech,
     * it decides in DismissTimer.onFinish whether a timeout speaks an error or closes silently.
     */
    private static boolean mUserHasSpoken = false;
    private SlowTimer mSlowTimer;
    private TextView mPrimaryTextView;
    private TextView mSecondaryTextView;
    private TextView mNameTextView;
    private FrameLayout mDialogFrame;
    private Button mCancelButton;
    private SoundLevelIndicator mMicFrag;
    private FragmentManager mFragMgr;
    protected DismissTimer mDismissTimer;
    private SensorManager mSensorManager;
    private Sensor mProximitySensor;
    /**
     * Counts proximity events over the activity's life; it goes back to zero only after a wave
     * dismissal.
     */
    private int mWaveCount =0;
    private boolean mShowRms = false;

    /**
     * True from onCreate/onStart/onResume until onPause/onStop, so it reads false while another
     * activity covers this one.
     */
    public static boolean IS_ACTIVE = false;

    private static final String TAG = "FlowActivity";

    /**
     * The slow timer fires once, 1000 ms after start; its ticks do nothing.
     */
    private final long slowTimerStartTime = 1000;
    private final long slowTimerInterval = 1000;


    /**
     * The dismiss timer gives 5000 ms before DismissTimer.onFinish runs.
     */
    private final long dismissStartTime = 5000;
    private final long dismissInterval = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.transient_dialog_neo);

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        // A dim amount of 1.0 blacks out whatever lies behind the window; the attributes must be
        // set again for the change to apply.
        wmlp.dimAmount = 1.0f;
        getWindow().setAttributes(wmlp);

        IS_ACTIVE = true;
        mUserHasSpoken = false;

        // Only created here; it is started in onEndOfSpeech and cancelled on result, error or
        // destroy.
        mSlowTimer = new SlowTimer(slowTimerStartTime, slowTimerInterval);


        mFragMgr = getFragmentManager();
        mMicFrag = SoundLevelIndicator.newInstance();
        // The sound-level fragment fills mic_frame; every later setPrompt and setSoundLevel call
        // goes through this instance.
        mFragMgr.beginTransaction()
                .replace(R.id.mic_frame, mMicFrag, null)
                .commit();

    }

    @Override
    protected abstract void populatePromptStates();

    @Override
    protected void onResume() {
        super.onResume();
        IS_ACTIVE = true;
        mPrimaryTextView = (TextView) findViewById(R.id.primary_text);
        mSecondaryTextView = (TextView) findViewById(R.id.secondary_text);
        mNameTextView = (TextView) findViewById(R.id.name);
        mDialogFrame = (FrameLayout) findViewById(R.id.dialog_frame);
        mCancelButton = (Button) findViewById(R.id.cancel_button);

        getCancelButton().setText(Html.fromHtml(getResources().getString(R.string.ui_cancel)));

        // Registered on each resume and unregistered in onPause, so waves are counted only while
        // this screen is in the foreground.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorManager.registerListener(proximitySensorEventListener, mProximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        // Built once and kept across resumes; later code starts and cancels the same timer.
        if (mDismissTimer == null) {
            mDismissTimer = new DismissTimer(dismissStartTime, dismissInterval);
        }

        if(mMicFrag != null){
            // Prompt states used in this class: 3 here and after a result, 4 when recognition
            // starts, 1 when speech begins, 2 on error or timeout, 0 on a slow connection.
            mMicFrag.setPrompt(3);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        IS_ACTIVE = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both timers stops their onFinish from running after the activity is gone.
        mSlowTimer.cancel();
        if (mDismissTimer != null) {
            mDismissTimer.cancel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        IS_ACTIVE = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(proximitySensorEventListener);
        IS_ACTIVE = false;
    }

    public void onCancelButtonClicked(View button) {
        // Ends the flow and then clears the SMS state held by the service's SMS machine; the wave
        // dismissal runs the same two steps.
        finishFlow();
        CommunicationMediatorService.getSmsMachineInstance().clearSmsInfo();

    }

    @Override
    public void onUtteranceCompleted(String id) {
        super.onUtteranceCompleted(id);
        if (Logger.DEVELOPMENT) Logger.d(TAG, "onUtteranceCompleted " + id);
    }

    @Override
    public void onInitComplete(boolean success) {
        super.onInitComplete(success);

        // Engine setup is done, so any pending timeout is dropped.
        mDismissTimer.cancel();
    }

    // Speech recognition callback - recognition has started, so start the dismiss timer
    @Override
    public void onRecognitionStarted() {
        super.onRecognitionStarted();
        if(mMicFrag != null){
            mMicFrag.setPrompt(4);
        }
        // If no speech begins within five seconds, DismissTimer.onFinish ends the flow.
        mDismissTimer.start();
        if (Logger.DEVELOPMENT) Logger.d(TAG, "-- Starting the timer");
    }

    // Called upon successful recognition
    @Override
    public void onRecognitionSuccess(ArrayList<String> result) {
        super.onRecognitionSuccess(result);

        if (Logger.DEVELOPMENT) Logger.d(TAG, "-- Stopping the timer");

        if(mMicFrag != null){
            mMicFrag.setPrompt(3);
        }

        // A result ends both waits, so neither the slow notice nor the timeout appears.
        mSlowTimer.cancel();
        mDismissTimer.cancel();
    }

    @Override
    public void onRecognitionError(int error) {
        super.onRecognitionError(error);
        if(mMicFrag != null){
            mMicFrag.setPrompt(2);
       }
        mSlowTimer.cancel();
        mDismissTimer.cancel();
    }

    // Android speech recognition callback
    @Override
    public void onEndOfSpeech() {
        super.onEndOfSpeech();

        // From here a result has one second before the slow-connection text appears.
        mSlowTimer.start();
       if (mDismissTimer != null) {

           // Restarts the timeout, so a result must also arrive within five seconds of the end of
           // speech.
           mDismissTimer.start();
           if (Logger.DEVELOPMENT)
                Logger.d(TAG, "START TIMER onEndOfSpeech");

       }
    }

    // Android speech recognition callback
    @Override
    public void onBeginningOfSpeech() {
        super.onBeginningOfSpeech();
        if(mMicFrag != null){
            mMicFrag.setPrompt(1);
        }

        if (mDismissTimer != null) {
            // Speaking stops the timeout; it runs again only after onEndOfSpeech.
            mDismissTimer.cancel();

            if (Logger.DEVELOPMENT)
                Logger.d(TAG, "-- Stopping the timer");

        }
        mUserHasSpoken = true;
    }

    // Android speech recognition callback
    @Override
    public void onRmsChanged(float rmsdB) {
        super.onRmsChanged(rmsdB);
        if(mMicFrag != null){
            // The cast drops the fraction, so 7.8 dB shows as level 7.
            mMicFrag.setSoundLevel((int) rmsdB);
        }
    }

    // Android speech recognition callback
    @Override
    public void onBufferReceived(byte[] buffer) {
        super.onBufferReceived(buffer);
    }

    @Override
    public void onVolumeLevelChanged(int volume) {
        super.onVolumeLevelChanged(volume);
    }

    protected void showContactPhoto() {
        // Fades the photo in over 200 ms; hideContactPhoto fades it out the same way.
        animatedShowView(getContactPhotoView(), 200);
    }

    protected void hideContactPhoto() {
        animatedHideView(getContactPhotoView(), 200);
    }

    protected void animatedHideView(final View v, long duration) {
        final Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(duration);
        // Fill-after keeps the final alpha, so after a hide the view stays transparent even though
        // its visibility is unchanged.
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }

    protected void animatedShowView(final View v, long duration) {
        final Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(duration);
        animation.setFillAfter(true);
        v.startAnimation(animation);
    }

    protected TextView getPrimaryTextView() {
        return mPrimaryTextView;
    }

    protected TextView getSecondaryTextView() {
        return mSecondaryTextView;
    }

    protected TextView getNameTextView() {
        return mNameTextView;
    }

    protected ImageView getContactPhotoView() {
        // Looked up on every call, unlike the text views cached in onResume.
        return (ImageView) findViewById(R.id.contact_photo);
    }

    protected TextView getMessageTextView() {
        return (TextView) findViewById(R.id.message_text);
    }

    protected Button getCancelButton() {
        return mCancelButton;
    }

    /**
     * Runs when the user stays silent too long; it only acts in onFinish.
     */
    public class DismissTimer extends CountDownTimer {

        public DismissTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // Subclasses read this through isDismissTimerFinishing to tell a timeout-driven end
            // from other endings.
            dismissTimerIsFinishing = true;
            final int viewHideDuration = 200;
            mMicFrag.setPrompt(2);
            animatedHideView(getSecondaryTextView(), viewHideDuration);
            animatedHideView(getCancelButton(), viewHideDuration);

            // stop the STT engine
            getSTTHelper().cancel();
            if (mUserHasSpoken) {

                // The id STT_TIMEOUT_ERROR is the one later passed to onUtteranceCompleted.
                getTTSHelper().speak(getResources().getString(R.string.prompt_recognizer_timeout_error), "STT_TIMEOUT_ERROR", true);

            } else {
                // If user has not spoken, just dismiss the view
                finishFlowWithDelay(1500);
                // audible cue
                playNoInputSound();

            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Signals a slow connection when no result follows the end of speech within one second.
     */
    public class SlowTimer extends CountDownTimer {

        public SlowTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            if(mMicFrag != null){
                mMicFrag.setPrompt(0);
            }
            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(R.string.ui_slow_connection)));
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    protected boolean isDismissTimerFinishing() {
        return dismissTimerIsFinishing;
    }

    private boolean dismissTimerIsFinishing = false;

    /**
     * Thresholds for proximity events: the third event may show a hint, events from the third on
     * wobble the dialog, and the seventh ends the flow.
     */
    private int SHOW_PROMPT_COUNT = 3;
    private int DISMISS_COUNT = 6 ;
    private int MIN_WOBBLE_COUNT = 2 ;

    SensorEventListener proximitySensorEventListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            Sensor mySensor = event.sensor;
            if(mySensor.getType() == Sensor.TYPE_PROXIMITY) {

                //Count how many "wave" events
                mWaveCount ++;

                // The hint can only appear on the third event of each screen, since the count
                // never passes three again without a dismissal.
                if (mWaveCount == SHOW_PROMPT_COUNT) {
                    // Show toast Wave to dismiss
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FlowActivity.this);

                    int showWaveCount = preferences.getInt(getString(R.string.prefkey_wave_to_dismiss), 0);
                    // The preference counts how often the hint was shown, so it appears on at most
                    // two screens in total (stored values 0 and 1).
                    if (showWaveCount < 2) {
                        Toast.makeText(FlowActivity.this,
                                getResources().getString(R.string.ui_keep_waving),
                                Toast.LENGTH_SHORT).show();
                        final SharedPreferences.Editor editor = preferences.edit();
                        // The pre-increment stores the new count, for example 0 becomes 1.
                        editor.putInt(getResources().getString(R.string.prefkey_wave_to_dismiss), ++showWaveCount);
                        editor.apply();
                    }
                }

                if (mWaveCount >
                        MIN_WOBBLE_COUNT) { // Buffer offset to signal toggle animation when appropriate
                    // Toggle the wobble
                    playWobbleAnimation((mWaveCount % 2) > 0);
                    if (mWaveCount > DISMISS_COUNT) { //Check DismissCount
                        // dismiss transient view - i.e. gracefully disable the voice flow.
                        AnalyticsHelper.logFlowDetailsNoIdEvent(
                                FlowActivity.this,
                                "FlowActivity", "User_dismissed", "Wave_to_Dismiss");
                        finishFlow();
                        CommunicationMediatorService.getSmsMachineInstance().clearSmsInfo();
                        // Resetting lets a later wave sequence start again from zero.
                        mWaveCount = 0;
                   }
                }
            }
        }

        private void playWobbleAnimation(boolean isWobbleRight) {

            Animation wobbleAnim = isWobbleRight ?
                    AnimationUtils.loadAnimation(FlowActivity.this, R.anim.wobble_right_anim_set):
                    AnimationUtils.loadAnimation(FlowActivity.this, R.anim.wobble_left_anim_set);
                    // The wobble moves the whole dialog frame, not just the microphone.
                    mDialogFrame.startAnimation(wobbleAnim);
        }
    };

}
