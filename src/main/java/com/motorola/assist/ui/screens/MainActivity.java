/*
 * Picks the next screen on launch and then closes itself. The only case where it stays open is
 * while the incompatibility dialog is showing. onCreate chooses one route in priority order: an
 * incompatible install gets an uninstall dialog, an unanswered opt-in goes to IntroActivity, a
 * pending what's-new goes to WhatsNewActivity when the device config allows it, and anything else
 * goes to CardsActivity. The intro decision reads the welcome flag that OptInActivity writes, so
 * the two screens share that preference.
 */
package com.motorola.assist.ui.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.motorola.assist.AssistApplication;
import com.motorola.assist.device.DeviceConfigFactory;
import com.motorola.assist.ui.preference.PrefWhatsNew;
import com.motorola.assist.ui.preference.Prefs;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

public class MainActivity extends Activity {

    public static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        boolean isAppCompatible = AssistApplication.isAppCompatible(getApplicationContext());
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "App compatible: ", isAppCompatible);
        }

        // Compatibility is checked first, so an incompatible install never reaches the intro,
        // what's-new or cards screens, whatever their flags say.
        if (!isAppCompatible) {
            showAppIncompatibleError();
        } else if (shouldDisplayIntroScreen()) {
            displayIntroScreen();
        } else {
            // Both conditions must hold. A pending what's-new flag on a device config without
            // support falls through to the cards screen.
            if (PrefWhatsNew.shouldDisplayWhatsNewScreen(this) &&
                DeviceConfigFactory.getInstance().isWhatsNewSupportedDefault()) {
                displayWhatsNewScreen();
            } else {
                displayCardsScreen();
            }
        }
    }

    private void displayIntroScreen() {
        AndroidUtils.startActivity(this, new Intent(this, IntroActivity.class));
        finish();
    }

    private void displayWhatsNewScreen() {
        AndroidUtils.startActivity(this, new Intent(this, WhatsNewActivity.class));
        finish();
    }

    /**
     * Copies the launch intent's extras and MIME type into the cards intent, so CardsActivity sees
     * what the caller supplied. For example, type "text/plain" is carried over, while a null or
     * empty type is not copied.
     */
    private void displayCardsScreen() {
        Intent incomingIntent = getIntent();
        Intent cardsScreenIntent = new Intent(this, CardsActivity.class);
        if (incomingIntent != null) {
            Bundle incomingBundle = incomingIntent.getExtras();
            if (incomingBundle != null) {
                cardsScreenIntent.putExtras(incomingBundle);
            }
            String mimeType = incomingIntent.getType();
            if (!TextUtils.isEmpty(mimeType)) {
                cardsScreenIntent.setType(mimeType);
            }
        }
        AndroidUtils.startActivity(this, cardsScreenIntent);
        finish();
        // Zero resources after finish suppress the transition animation, so the hand-off to the
        // cards screen shows no screen change.
        overridePendingTransition(0, 0);
    }

    private boolean shouldDisplayIntroScreen() {
        SharedPreferences pref = Prefs.getPreferences(this);
        // Defaults to true, so with no stored value (a fresh install) the intro is shown.
        // OptInActivity stores false only when the user accepts.
        boolean showIntro = pref.getBoolean(OptInActivity.KEY_SHOW_WELCOME, true);
        return showIntro;
    }

    /**
     * The positive button opens this app's system details page in a new task. Any dismissal,
     * including the one that follows that button, finishes this activity through the dismiss
     * listener.
     */
    private void showAppIncompatibleError() {
        AlertDialog alertDlg;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                            .setTitle(R.string.app_incompatible_error_title)
                                            .setMessage(R.string.app_incompatible_error_message)
                                            .setPositiveButton(R.string.app_uninstall_label,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent appDetailsIntent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            appDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(appDetailsIntent);
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });

        alertDlg = builder.create();
        alertDlg.show();
    }
}
