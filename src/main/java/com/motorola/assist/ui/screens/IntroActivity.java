/*
 * Shows the first onboarding screen, slides its content in from the bottom on each resume, and
 * moves on to the opt-in screen when onClickNext is invoked. During onCreate it hides the driving
 * entries when driving is unsupported. It also asks the location utility whether location is
 * supported; the answer arrives in onResult, which adjusts the home and meeting descriptions.
 */
package com.motorola.assist.ui.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.motorola.assist.location.LocationContextEventUtils;
import com.motorola.assist.ui.preference.PrefWhatsNew;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.hanashi.R;

public class IntroActivity extends Activity implements LocationContextEventUtils.CEResultListener {

    View mRoot;
    Animation mAnim;
    private static final String TAG = "IntroActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);
        mRoot =  findViewById(R.id.root);
        mAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        PrefWhatsNew.setDisplayScreen(this, false);    // This is the First Screen so no whats new yet.
        adjustScreen();
        AnalyticsHelper.logUIEvent(IntroActivity.this, TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the slide-in animation every time the screen resumes.
        if (mRoot !=  null) {
            mRoot.startAnimation(mAnim);
        }
    }

    /**
     * Opens the opt-in screen and finishes this one; overridePendingTransition(0, 0) removes the
     * switch animation.
     */
    public void onClickNext(View v) {
        Intent intent = new Intent(this, OptInActivity.class);
        AndroidUtils.startActivity(this, intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * When driving isn't supported, hides the drive icon and text and adds top padding to fill the
     * space. Home and meeting get one padding unit and the sleep icon gets two; with 16 px
     * padding, the sleep icon gets 32 px.
     */
    private void adjustScreen() {
        View home = mRoot.findViewById(R.id.intro_home_desc);
        View meeting = mRoot.findViewById(R.id.intro_meeting_desc);

        if (!ModeHelper.isDriveSupported(this)) {
            View driveIcon = mRoot.findViewById(R.id.intro_driving_icon);
            View driveDesc = mRoot.findViewById(R.id.intro_driving_desc);
            View sleepIcon = mRoot.findViewById(R.id.intro_sleeping_icon);
            int padding = getResources().getDimensionPixelSize(R.dimen.intro_card_padding);

            driveIcon.setVisibility(View.GONE);
            driveDesc.setVisibility(View.GONE);
            home.setPadding(0, padding, 0, 0);
            meeting.setPadding(0, padding, 0, 0);
            sleepIcon.setPadding(0, padding*2, 0, 0);
        }
        // Result arrives in onResult(), which hides the home description if location isn't supported.
        LocationContextEventUtils.isCESupportsLocation(this, this);
    }

    @Override
    public void onResult(boolean isSupported) {
        // When location is supported the layout stays as it is. Otherwise home becomes INVISIBLE,
        // which keeps its space, and meeting is set VISIBLE.
        if (!isSupported) {
            View home = mRoot.findViewById(R.id.intro_home_desc);
            View meeting = mRoot.findViewById(R.id.intro_meeting_desc);
            if (home != null) {
                home.setVisibility(View.INVISIBLE);
            }
            if (meeting != null) {
                meeting.setVisibility(View.VISIBLE);
            }
        }
    }
}
