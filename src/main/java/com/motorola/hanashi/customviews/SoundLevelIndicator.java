/*
 * Shows a microphone icon ringed by two reactive images whose size follows the incoming sound
 * level, plus progress and warning states. setSoundLevel raises the two ring sizes from fixed
 * level thresholds. An endless TimeAnimator started in onCreateView applies those sizes to the
 * rings' layout params on each frame and then lets them decay. A layout listener on the mic frame
 * captures the icon height that every ring size is added to, so ring sizing only takes real effect
 * after the first layout. setPrompt switches visibility and icon per mode, and onDestroyView stops
 * the animators and drops the view references.
 */
package com.motorola.hanashi.customviews;

import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.motorola.hanashi.R;

public class SoundLevelIndicator extends Fragment {

    /**
     * Mode codes accepted by setPrompt; any other value leaves the default state, where the mic
     * frame and both rings are visible and the progress bars are hidden.
     */
    public static final int ACTION_PROGRESS_MODE = 0;
    public static final int ACTION_NODATA_MODE = 2;
    public static final int ACTION_RECORDING_MODE = 1;
    public static final int ACTION_READY_MODE = 4;
    public static final int ACTION_SPEAKING_MODE = 3;

    private static final long TIME_ANIMATOR_DURATION = 1000;
    /**
     * -1 is the value of ValueAnimator.INFINITE, so the time animator keeps running until
     * onDestroyView cancels it.
     */
    private static final int TIME_ANIMATOR_REPEAT_COUNT = -1;
    private static final int MAX_PROGRESS_LEVEL = 100;

    /*
    ***
    audio levels - the ranges use to show different ui elements
    ***
     */
    static private final int []sAudioLevels = new int[]{50, 46, 33, 30, 20, 0};
    /**
     * Parallel to sAudioLevels: index i gives the extra pixels added to the icon height for each
     * ring when a level exceeds sAudioLevels[i]. At every index the background value is at least
     * the foreground value, so the background ring is never the smaller one when both are set
     * together.
     */
    static private final int []sForegroundReactiveValues = new int[]{190, 120, 100, 85, 60, 20};
    static private final int []sBackgroundReactiveValues = new int[]{190, 160, 130, 100, 70, 30};

    /**
     * Current extra ring sizes above the icon height; raised by setSoundLevel and decayed toward 0
     * by the animation listener.
     */
    private int mForegroundReactiveValue = 0;
    private int mBackgroundReactiveValue = 0;
    /**
     * Measured heights cached by the layout listener; mMicFrameHeight detects size changes and
     * mMicIconHeight is the base every ring size is added to.
     */
    private int mMicFrameHeight = 0;
    private int mMicIconHeight = 0;
    private int mCurrentVolume = 0;
    private int mLastVolume = 0;
    private boolean mHelpPrompt;
    private View mContentView;

    private ValueAnimator mAnim = ValueAnimator.ofFloat(0, 1);
    private TimeAnimator mAnimator;

    private ImageView mMicIcon;
    private ImageView mBackgroundMicReactive;
    private ImageView mForegroundMicReactive;
    private ImageView mMicLevelsGuideline;
    private View mMicFrame;
    private View mProgressFrame;
    private ProgressBar mProgress;
    private ProgressBar mVcProgress;

    /**
     * Layout params of the two rings, captured on each layout pass and changed in place by the
     * animation listener.
     */
    private ViewGroup.LayoutParams mBackgroundReactiveLayout;
    private ViewGroup.LayoutParams mForegroundReactiveLayout;

    private final TimeAnimator.TimeListener mAnimationListener =
            new TimeAnimator.TimeListener() {
                @Override
                public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                    int soundLevel;
                    int foregroundRealReactiveValue;
                    int backgroundRealReactiveValue;

                    // Ring side length is icon height plus the current extra size; for example, a
                    // 120-pixel icon with a foreground extra of 100 gives a 220-pixel square ring.
                    foregroundRealReactiveValue = mMicIconHeight + mForegroundReactiveValue;
                    backgroundRealReactiveValue = mMicIconHeight + mBackgroundReactiveValue;
                    soundLevel = getSoundLevel();
                    mLastVolume = soundLevel;
                    // Layout is only requested when the size actually changes, so once both extras
                    // have decayed to 0 the frames stop triggering relayouts. Width is set equal
                    // to height to keep the ring square.
                    if (mForegroundReactiveLayout != null && mForegroundMicReactive != null &&
                        mForegroundReactiveLayout.height != foregroundRealReactiveValue) {

                        mForegroundReactiveLayout.height = foregroundRealReactiveValue;
                        mForegroundReactiveLayout.width = mForegroundReactiveLayout.height;
                        mForegroundMicReactive.setLayoutParams(mForegroundReactiveLayout);

                        /* force the new ( size ) foreground image to be redrawn completely */
                        mForegroundMicReactive.invalidate();
                    }

                    if (mBackgroundReactiveLayout != null && mBackgroundMicReactive != null &&
                        mBackgroundReactiveLayout.height != backgroundRealReactiveValue) {

                        mBackgroundReactiveLayout.height = backgroundRealReactiveValue;
                        mBackgroundReactiveLayout.width = mBackgroundReactiveLayout.height;
                        mBackgroundMicReactive.setLayoutParams(mBackgroundReactiveLayout);

                        /* force the new ( size ) background image to be redrawn completely */
                        mBackgroundMicReactive.invalidate();
                    }

                    // Decay happens after the sizes are applied, and the foreground shrinks twice
                    // as fast: from 100 it reaches 0 in 25 frames, while a background extra of 130
                    // takes 65 frames.
                    mBackgroundReactiveValue -= 2;
                    mForegroundReactiveValue -= 4;

                    // Clamp so a ring never shrinks below the icon height.
                    if (mForegroundReactiveValue < 0) {
                        mForegroundReactiveValue = 0;
                    }
                    if (mBackgroundReactiveValue < 0) {
                        mBackgroundReactiveValue = 0;
                    }
                }
            };

    public static SoundLevelIndicator newInstance() {
        return new SoundLevelIndicator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mHelpPrompt = false;

        /*
        ***
        reused views
        ***
         */
        mContentView = inflater.inflate(R.layout.record_indicator_view, null);
        mMicIcon = (ImageView)mContentView.findViewById(R.id.voiceicon);
        mBackgroundMicReactive = (ImageView)mContentView.findViewById(R.id.mic_shadow);
        mForegroundMicReactive = (ImageView)mContentView.findViewById(R.id.mic_reactive);
        mMicLevelsGuideline = (ImageView)mContentView.findViewById(R.id.mic_outline);
        mMicFrame = mContentView.findViewById(R.id.mic_frame);
        mProgressFrame = mContentView.findViewById(R.id.progress_frame);
        mProgress = (ProgressBar)mContentView.findViewById(R.id.progress);
        mVcProgress = (ProgressBar)mContentView.findViewById(R.id.vc_progress);

        mProgress.setMax(MAX_PROGRESS_LEVEL);
        // Runs after each layout. The ring params are refreshed every time, but sizes are reset
        // only when the frame height differs from the cached one, which includes the first layout
        // since the cache starts at 0.
        mMicFrame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                int newH = mMicFrame.getMeasuredHeight();
                mBackgroundReactiveLayout = mBackgroundMicReactive.getLayoutParams();
                mForegroundReactiveLayout = mForegroundMicReactive.getLayoutParams();
                if (newH != mMicFrameHeight) {
                    mMicFrameHeight = newH;
                    mMicIconHeight = mMicIcon.getMeasuredHeight();
                    // Start both rings 5 pixels wider than the icon, so they show as a thin halo
                    // before any sound arrives.
                    mBackgroundReactiveValue = 5;
                    mForegroundReactiveValue = 5;
                    mBackgroundReactiveLayout.width = mBackgroundReactiveLayout.height =
                            mMicIconHeight + mBackgroundReactiveValue;
                    mForegroundReactiveLayout.width = mForegroundReactiveLayout.height =
                            mMicIconHeight + mForegroundReactiveValue;

                    /* force the new ( size ) images to be redrawn completely */
                    mBackgroundMicReactive.invalidate();
                    mForegroundMicReactive.invalidate();
                }
            }
        });

        /*
        ***
        endless animator that resizes the reactive rings and lets them shrink on every frame
        ***
         */
        mAnimator = new TimeAnimator();
        mAnimator.setRepeatCount(TIME_ANIMATOR_REPEAT_COUNT);
        mAnimator.setDuration(TIME_ANIMATOR_DURATION);
        mAnimator.setTimeListener(mAnimationListener);
        mAnimator.start();

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // Both animators are cancelled before the views are dropped, so no further frame callback
        // runs against them; the listener's null checks also cover the cleared ring views.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (mAnim != null) {
            mAnim.removeAllListeners();
            if (mAnim.isRunning()) mAnim.cancel();
            mAnim = null;
        }
        // Clearing mMicFrame makes later setPrompt calls return without effect until the view is
        // created again.
        mMicIcon = null;
        mBackgroundMicReactive = null;
        mForegroundMicReactive = null;
        mMicFrame = null;
        mContentView = null;
        super.onDestroyView();
    }

    /*
    ***
    sets the current mode
    ***
     */
    public void setPrompt(int mode) {
        // Ignored before onCreateView has run and after onDestroyView, since mMicFrame is only set
        // in between.
        if (mMicFrame == null) return;
        // First restore the baseline state, with the mic and rings shown and the progress bars
        // hidden, so each mode only has to state what differs from it.
        mMicFrame.setVisibility(View.VISIBLE);
        mBackgroundMicReactive.setVisibility(View.VISIBLE);
        mForegroundMicReactive.setVisibility(View.VISIBLE);
        mMicLevelsGuideline.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.INVISIBLE);
        if (mVcProgress != null) {
            mVcProgress.setVisibility(View.INVISIBLE);
        }

        switch (mode) {
        case ACTION_PROGRESS_MODE:
            mMicFrame.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mVcProgress.setVisibility(View.VISIBLE);
            break;
        case ACTION_RECORDING_MODE:
            mMicIcon.setImageResource(R.drawable.vc_micbtn_rec);
            break;
        case ACTION_READY_MODE:
            mMicIcon.setImageResource(R.drawable.vc_micbtn_on);
            break;
        case ACTION_SPEAKING_MODE:
            mMicLevelsGuideline.setVisibility(View.INVISIBLE);
            mBackgroundMicReactive.setVisibility(View.INVISIBLE);
            mForegroundMicReactive.setVisibility(View.INVISIBLE);
            mMicIcon.setImageResource(R.drawable.vc_micbtn_off);
            break;
        // No-data mode hides the rings and outline. setWarningIcon then swaps the mic for a
        // warning icon on a circle background and sets the rings, outline and progress bar to
        // GONE.
        case ACTION_NODATA_MODE:
            mProgress.setVisibility(View.GONE);
            mBackgroundMicReactive.setVisibility(View.INVISIBLE);
            mForegroundMicReactive.setVisibility(View.INVISIBLE);
            mMicLevelsGuideline.setVisibility(View.INVISIBLE);
            setWarningIcon();
            break;
        default:
            break;
        }
    }

    /*
    ***
    function used to change the current recording indicator GUI
    ***
     */
    public void setSoundLevel(int level) {
        int i = 0;

        // Take the first threshold the level exceeds, scanning from loudest to quietest. For
        // example, level 40 fails 50 and 46 and matches 33 at index 2, giving background 130 and
        // foreground 100. A level of 0 or below matches nothing and leaves the rings alone.
        for (i = 0; i < sAudioLevels.length; i++) {
            if (level > sAudioLevels[i]) {
                // Only grow the rings: if the background ring is already larger from a louder
                // recent level, both values are kept, so the decay continues uninterrupted.
                if (mBackgroundReactiveValue < sBackgroundReactiveValues[i]) {
                    mBackgroundReactiveValue = sBackgroundReactiveValues[i];
                    mForegroundReactiveValue = sForegroundReactiveValues[i];
                }
                break;
            }
        }

        // The raw level is stored whether or not a threshold matched, and the animation listener
        // reads it back through getSoundLevel.
        mCurrentVolume = level;
    }

    private int getSoundLevel() {

        return mCurrentVolume;
    }
    private void setWarningIcon() {
        if (mAnim != null && mAnim.isRunning()) mAnim.cancel();

        mMicIcon.setVisibility(View.VISIBLE);
        mMicIcon.setImageResource(R.drawable.ic_vc_warning);
        mMicIcon.setBackgroundResource(R.drawable.vc_circle);
        mBackgroundMicReactive.setVisibility(View.GONE);
        mForegroundMicReactive.setVisibility(View.GONE);
        mMicLevelsGuideline.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
    }
}
