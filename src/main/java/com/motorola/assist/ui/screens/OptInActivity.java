/*
 * Asks the user to opt in, saves the answer and routes onward. onClickNo saves the refusal and
 * closes. onClickYes saves the acceptance and then asks LocationContextEventUtils whether location
 * is supported, passing itself as listener. onResult then opens either the device ID screen or the
 * cards screen. From a yes tap until onResult, mProcessingSelection blocks further taps and the
 * back key. The welcome flag saved here is the one MainActivity reads to decide whether to show
 * the intro again.
 */
package com.motorola.assist.ui.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.motorola.assist.location.LocationContextEventUtils;
import com.motorola.assist.motodevice.MotoDeviceId;
import com.motorola.assist.motodevice.MotoDeviceIdActivity;
import com.motorola.assist.ui.preference.PrefMMI;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.hanashi.R;

public class OptInActivity extends Activity implements LocationContextEventUtils.CEResultListener {

    /**
     * Preference key shared with MainActivity. True means the intro flow is shown on the next
     * launch.
     */
    public static final String KEY_SHOW_WELCOME = "oob_show_welcome_card";
    public static final String TAG = "OptInActivity";
    View mRoot;
    Animation mAnim;
    /**
     * Set on yes and cleared in onResult. While it is true, the yes and no taps and back are
     * ignored, so the choice is not recorded twice or interrupted mid-routing.
     */
    private boolean mProcessingSelection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ModeHelper.isDriveSupported(this)) {
            setContentView(R.layout.opt_in_activity);
        } else {
            setContentView(R.layout.opt_in_activity_elx_dvx);
        }

        mRoot = findViewById(R.id.root);
        mAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_alt);

        mProcessingSelection = false;
        AnalyticsHelper.logUIEvent(this, "OptinActivity");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRoot != null) {
            // Replays the slide-in every time the screen returns to the foreground, not only on
            // first creation.
            mRoot.startAnimation(mAnim);
        }
    }

    public void onClickNo(View v) {
        if (!mProcessingSelection) {
            // No saves the choice and closes at once. It leaves the busy flag alone because it
            // waits on no result.
            userChoseOption(false);
            finish();
        }
    }

    public void onClickYes(View v) {
        if (!mProcessingSelection) {
            mProcessingSelection = true;
            // The answer comes back through onResult, which does the navigation. This method never
            // leaves the screen itself.
            LocationContextEventUtils.isCESupportsLocation(this, this);
            userChoseOption(true);

            // Receivers are re-enabled only when the learn preference is already on.
            if (MotoDeviceId.getLearnPreference(getApplicationContext())) {
                MotoDeviceId.updateMotoDeviceReceivers(this, true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!mProcessingSelection) {
            // Back reopens IntroActivity and finishes, instead of just revealing whatever was
            // below. It does nothing while a yes is still being processed.
            redisplayIntroScreen();
            super.onBackPressed();
        }
    }

    private void redisplayIntroScreen() {
        AndroidUtils.startActivity(this, new Intent(this, IntroActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }

    private void displayCardsScreen() {
        AndroidUtils.startActivity(this, new Intent(this, CardsActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }

    private void displayMotorolaDeviceIDScreen() {
        // The back intent lets MotoDeviceIdActivity return to a fresh opt-in screen, since this
        // one finishes.
        Intent backIntent = new Intent(this, OptInActivity.class);
        Intent startIntent = new Intent(this, MotoDeviceIdActivity.class);
        startIntent.putExtra("BACK_INTENT", backIntent);
        AndroidUtils.startActivity(this, startIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    /*
     * User clicked either YES or NO
     */
    private void userChoseOption(boolean yesPressed) {
        // Save to prefs
        SharedPreferences pref = Prefs.getPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        // Inverted on purpose: yes stores false and no stores true. After a refusal, MainActivity
        // therefore shows the intro again on the next launch.
        editor.putBoolean(KEY_SHOW_WELCOME, !yesPressed); // Show the welcome card again only if declined
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background, so a read straight afterwards already sees the new value.
        editor.apply();

        // Set assist privacy flag
        PrefMMI.setAssistPrivacy(this, (yesPressed ? 1 : 0));

        ModeHelper.sendOptInChangedIntent(this, yesPressed);

        // Log
        AnalyticsHelper.logOptInEvent(this, yesPressed);
    }

    public void onClickPrivacy(View v) {
        Intent intent = new Intent(this, PrivacyActivity.class);
        // Passing false hides PrivacyActivity's opt-out checkbox, so from this screen the policy
        // is read-only.
        intent.putExtra(PrivacyActivity.EXTRA_SHOW_PRIVACY_BOX, false);
        AndroidUtils.startActivity(this, intent);
    }

    @Override
    public void onResult(boolean result) {
        // Clearing the flag re-enables the buttons. Both branches below finish this screen in any
        // case.
        mProcessingSelection = false;
        if (result) {
            displayMotorolaDeviceIDScreen();
        } else {
            displayCardsScreen();
        }
    }
}
