/*
 * Shows the what's-new list, clears its pending flag and notification, and sends the user on.
 * adjustScreen hides the third item when drive support is absent and asks
 * LocationContextEventUtils about location support. onResult hides the first item when location is
 * unavailable and, when drive is also unsupported, reveals the fourth item. onClickGotIt routes by
 * the stored location answer: with location, users whose learn preference is off go to
 * MotoDeviceIdActivity and the rest to CardsActivity; without it, every tap goes to CardsActivity.
 */
package com.motorola.assist.ui.screens;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.motorola.assist.location.LocationContextEventUtils;
import com.motorola.assist.motodevice.MotoDeviceId;
import com.motorola.assist.motodevice.MotoDeviceIdActivity;
import com.motorola.assist.ui.preference.PrefWhatsNew;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.assist.utils.ModeHelper;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

public class WhatsNewActivity extends Activity implements LocationContextEventUtils.CEResultListener {

    private static final String TAG = "WhatsNewActivity";
    private View mRoot;
    private Animation mAnim;
    /**
     * Saved by adjustScreen so onResult can decide whether to reveal the fourth item.
     */
    private boolean mIsDriveSupported;
    /**
     * Stays false until onResult runs, so a tap before the answer arrives goes straight to the
     * cards screen.
     */
    private boolean mIsCESupportsLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whats_new);

        mRoot = findViewById(R.id.root);
        mAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);

        adjustScreen();

        // Cleared on creation, so MainActivity stops routing here even if the user leaves without
        // tapping the button.
        PrefWhatsNew.setDisplayScreen(this, false);

        // Remove the "what's new" notification
        final NotificationManager mgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(301);

        AnalyticsHelper.logUIEvent(getApplicationContext(), "WhatsNewActivity", getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRoot != null) {
            mRoot.startAnimation(mAnim);
        }
    }

    @Override
    public void onStop() {
        // Clears the flag again whenever the screen stops, which covers leaving by back or home.
        updatePrefs();
        super.onStop();
    }

    public void onClickGotIt(View v) {
        if (Logger.DEVELOPMENT) { Logger.d(TAG, "onClickGotIt" ); };

        updatePrefs();

        if (mIsCESupportsLocation) {
            Intent startIntent;
            if (MotoDeviceId.getLearnPreference(getApplicationContext())) {
                startIntent = new Intent(this, CardsActivity.class);
            } else {
                startIntent = new Intent(this, MotoDeviceIdActivity.class);
            }
            AndroidUtils.startActivity(this, startIntent);
        } else {
           AndroidUtils.startActivity(this, new Intent(this, CardsActivity.class));
        }

        finish();
    }

    private void updatePrefs() {
        PrefWhatsNew.setDisplayScreen(this, false);
    }

    private void adjustScreen(){
        mIsDriveSupported = ModeHelper.isDriveSupported(this);

        if (!mIsDriveSupported) {
            View view = findViewById(R.id.new3_title);
            view.setVisibility(View.GONE);
            view = findViewById(R.id.new3_desc);
            view.setVisibility(View.GONE);
        }

        LocationContextEventUtils.isCESupportsLocation(this, this);
    }

    @Override
    public void onResult(boolean result) {
        // Location items need both CE support and the locale flag from the app resources.
        mIsCESupportsLocation = result && isLocaleSupported();
        if (!mIsCESupportsLocation) {
            View view = findViewById(R.id.new1_title);
            view.setVisibility(View.GONE);
            view = findViewById(R.id.new1_desc);
            view.setVisibility(View.GONE);

            if (!mIsDriveSupported) {
                view = findViewById(R.id.new4_title);
                // Reached only when both the first and third items are hidden, that is, when
                // neither location nor drive is available.
                view.setVisibility(View.VISIBLE);
                view = findViewById(R.id.new4_desc);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isLocaleSupported() {
        // Reads a boolean resource, so the value depends on which resource set the device
        // configuration selects.
        return getResources().getBoolean(R.bool.is_locale_supported);
    }
}
