/*
 * Shows an opt-in screen that links the device to a Motorola ID backed by a Google account. The
 * screen is in one of three account states: a stored Motorola ID email (change), a choice among
 * the device's Google accounts (pick), or a prompt to add a Google account (add). adjustScreen
 * chooses the state once from onCreate, and onRestart chooses it again when the activity comes
 * back to the foreground. mAccountAction records the state and decides whether Yes opts in at once
 * or first starts the SSO add-account activity; an OK result from that activity runs the same
 * opt-in steps in onActivityResult. Declining turns off the learn and UID preferences, while
 * opting in turns them on, enables two receivers and sends a location opt-in request.
 */
package com.motorola.assist.motodevice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.motorola.assist.location.LocationContextEventUtils;
import com.motorola.assist.ui.screens.CardsActivity;
import com.motorola.assist.ui.screens.PrivacyActivity;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.assist.utils.AndroidUtils;
import com.motorola.hanashi.R;

public class MotoDeviceIdActivity extends Activity {
    public static final String TAG = "MotoDeviceIdActivity";
    /**
     * True until onResume has played the slide-in animation, so coming back from another activity
     * does not replay it; only onCreate sets it back to true.
     */
    private boolean mRunAnimation = true;
    /**
     * Index into mAccounts of the account that is shown and sent as googleId; it stays 0 until the
     * account picker returns a choice.
     */
    private int mSelectedIndex = 0;
    /**
     * The view that currently shows the email. When it is non-null a state was already shown, so
     * the display methods hide the other states' views.
     */
    private TextView mSelectedEmailView = null;
    private TextView mSecondaryInformationView = null;
    private TextView mOkButtonView = null;
    private LinearLayout mMotoChangeAccountLayout = null;
    private TextView mMotoPickAccount = null;
    private TextView mMotoAddAccount = null;
    /**
     * Google accounts from AccountManager, loaded only in the pick and add states; onClickYes
     * falls back to the stored Motorola email when this is null.
     */
    private Account[] mAccounts = null;
    private String mCurrentMotorolaEmail = null;
    /**
     * Holds one of the ACCOUNT_ACTION_ values, or -1 until adjustScreen chooses a state.
     */
    private int mAccountAction = -1;

    private static final int PICK_ACCOUNT_REQUEST = 100;
    /**
     * onActivityResult has no branch for this request code, so the result of the SSO settings
     * screen is not handled there.
     */
    private static final int CHANGE_ACCOUNT_REQUEST = 200;

    public static final String INTENT_ACTION_SSO_MOTO_ID_EDIT = "com.motorola.ccc.sso.action.SETTINGS";
    public static final String INTENT_ACTION_SSO_ADD_ACCOUNT = "com.motorola.ccc.sso.action.ADD_ACCOUNT";
    public static final String GOOGLEID = "googleId";

    private static final int REQUEST_MOTO_ID_ASSOCIATION = 300;

    private static final int ACCOUNT_ACTION_PICK_ACCOUNT = 0;
    private static final int ACCOUNT_ACTION_ADD_ACCOUNT = 1;
    private static final int ACCOUNT_ACTION_CHANGE_ACCOUNT = 2;

    private static final String MOTO_DEVICE_HELP_DIALOG = "MOTO_DEVICE_HELP_DIALOG";

    private int mBasePadding = 0;

    View mRoot;
    Animation mAnim;

    /**
     * Extra key for a parcelable Intent. When the launching intent carries it, Back starts that
     * intent instead of doing the default back action.
     */
    public static final String BACK_INTENT = "BACK_INTENT";

    public static final String ANALYTICS_DEVICE_ID_OPT_IN = "OPT_IN";
    public static final String ANALYTICS_DEVICE_ID_DECLINED = "DECLINED_FOR_NOW";
    public static final String ANALYTICS_ACTIVITY_TAG = "MotoDeviceIdActivity";
    public static final String ANALYTICS_DEVICE_ID_OPT_IN_DESC = "opt in for location";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The animation is only loaded here and is started in onResume. The index is reset before
        // adjustScreen so the pick state shows the first account.
        setContentView(R.layout.moto_device_login);
        mRoot = findViewById(R.id.root);
        mAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_alt);
        mSelectedIndex = 0;
        adjustScreen();
        mRunAnimation = true;
        AnalyticsHelper.logUIEvent(this, ANALYTICS_ACTIVITY_TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRoot != null) {
            if (mRunAnimation) {
                mRoot.startAnimation(mAnim);
                mRunAnimation = false;
            }
        }
    }

    /**
     * Builds the description with a trailing learn-more link and binds the views. It then chooses
     * a state: a stored Motorola ID email gives change, otherwise any Google account gives pick,
     * and none gives add.
     */
    private void adjustScreen() {
        String yourDataText = getString(R.string.moto_login_description);
        String learnMoreLink = getString(R.string.moto_login_learn_more);

        SpannableString yourData = new SpannableString(yourDataText + " " + learnMoreLink);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                DialogFragment motoDeviceDialogFragment = MotoLoginHelpDialogFragment.newInstance();
                motoDeviceDialogFragment.show(getFragmentManager(), MOTO_DEVICE_HELP_DIALOG);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.text_link_color));
                ds.setUnderlineText(false);
            }
        };
        // The span starts at the separating space and runs to the end, so only the link part is
        // clickable. For example, "Abc" plus "More" gives "Abc More" (8 chars) with the span at
        // [3,8).
        yourData.setSpan(
                clickableSpan,
                yourDataText.length(),
                yourData.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mSecondaryInformationView = (TextView) findViewById(R.id.moto_login_data);
        mSecondaryInformationView.setText(yourData);
        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan.
        mSecondaryInformationView.setMovementMethod(LinkMovementMethod.getInstance());

        mOkButtonView = (TextView)findViewById(R.id.moto_cmd_yes);
        mMotoChangeAccountLayout = (LinearLayout)findViewById(R.id.moto_change_account_layout);
        mMotoAddAccount = (TextView)findViewById(R.id.moto_no_account);
        mMotoPickAccount = (TextView)findViewById(R.id.moto_pick_accounts);

        mBasePadding = this.getResources().getDimensionPixelSize(R.dimen.card_padding);

        mCurrentMotorolaEmail = MotoDeviceId.getCurrentMotorolaIdEmail(getApplicationContext());
        if (null != mCurrentMotorolaEmail) {
            displayChangeAccount();
        } else {
            mAccounts = getAccounts();

            if (null != mAccounts && (mAccounts.length > 0)) {
                displayPickAccount();
            } else {
                displayAddAccount();
            }
        }
    }

    /**
     * Disables OK because there is no account to link. The view opens the system add-account
     * screen for Google accounts only, with no result requested; onRestart checks the accounts
     * again when the activity returns.
     */
    private void displayAddAccount() {
        if (null != mSelectedEmailView) {
            mMotoPickAccount.setVisibility(View.GONE);
            mMotoChangeAccountLayout.setVisibility(View.GONE);
        }

        mAccountAction = ACCOUNT_ACTION_ADD_ACCOUNT;
        mSelectedEmailView = mMotoAddAccount;
        mSelectedEmailView.setVisibility(View.VISIBLE);
        mSelectedEmailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View textView) {
                Intent addIntent =  new Intent(Settings.ACTION_ADD_ACCOUNT);
                addIntent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
                startActivity(addIntent);
            }
        });

        mOkButtonView.setClickable(false);
        mOkButtonView.setEnabled(false);
   }

    /**
     * Callers make sure mAccounts is non-empty before calling. Tapping the email opens the Google
     * account chooser with the current account preselected, and the choice comes back under
     * PICK_ACCOUNT_REQUEST.
     */
    private void displayPickAccount() {
        mOkButtonView.setClickable(true);
        mOkButtonView.setEnabled(true);

        if (null != mSelectedEmailView) {
           mMotoAddAccount.setVisibility(View.GONE);
           mMotoChangeAccountLayout.setVisibility(View.GONE);
        }

        mAccountAction = ACCOUNT_ACTION_PICK_ACCOUNT;
        mSelectedEmailView = mMotoPickAccount;
        mSelectedEmailView.setVisibility(View.VISIBLE);
        mSelectedEmailView.setText(mAccounts[mSelectedIndex].name);
        mSelectedEmailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View textView) {
                // The arguments are: the current account is preselected, there is no
                // allowed-account filter, only the Google type is listed, and the chooser is
                // always shown even when only one account exists.
                final Intent googlePicker = AccountPicker.newChooseAccountIntent(
                        mAccounts[mSelectedIndex],
                        null,
                        new String[] { "com.google" },
                        true,
                        null,
                        null,
                        null,
                        null);
                startActivityForResult(googlePicker, PICK_ACCOUNT_REQUEST);
            }
        });
   }

    /**
     * Shows the stored Motorola ID email in the change layout. The settings link opens the SSO
     * Motorola ID settings screen.
     */
    private void displayChangeAccount() {
        mOkButtonView.setClickable(true);
        mOkButtonView.setEnabled(true);

        if (null != mSelectedEmailView) {
            mMotoPickAccount.setVisibility(View.GONE);
            mMotoAddAccount.setVisibility(View.GONE);
        }

        mAccountAction = ACCOUNT_ACTION_CHANGE_ACCOUNT;
        mMotoChangeAccountLayout.setVisibility(View.VISIBLE);
        mSelectedEmailView = (TextView)findViewById(R.id.current_moto_id);
        mSelectedEmailView.setText(mCurrentMotorolaEmail);

        TextView linkView = (TextView)findViewById(R.id.settings_link);
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(INTENT_ACTION_SSO_MOTO_ID_EDIT);
                startActivityForResult(intent, CHANGE_ACCOUNT_REQUEST);
            }
        });
    }

    /**
     * Logs the decline, turns off both preferences and moves on to the cards screen.
     */
    public void onClickNo(View v) {
        AnalyticsHelper.logMotorolaDeviceIdActionEvent(this, ANALYTICS_DEVICE_ID_DECLINED, ANALYTICS_DEVICE_ID_OPT_IN_DESC);
        MotoDeviceId.updateLearnPreference(this, false);
        MotoDeviceId.updateMotoUidPreference(this, false);
        displayCardsScreen();
    }

    /**
     * In the change state an ID already exists, so the opt-in completes at once. Otherwise the SSO
     * add-account activity is asked to link the chosen Google email, and the opt-in waits for its
     * OK result in onActivityResult.
     */
    public void onClickYes(View v) {
        if (mAccountAction == ACCOUNT_ACTION_CHANGE_ACCOUNT) {
            AnalyticsHelper.logMotorolaDeviceIdActionEvent(this, ANALYTICS_DEVICE_ID_OPT_IN, ANALYTICS_DEVICE_ID_OPT_IN_DESC);
            AndroidUtils.setComponentEnabled(this, MotoDeviceAccountReceiver.class, true);
            AndroidUtils.setComponentEnabled(this, MotoDeviceCEReceiver.class, true);
            MotoDeviceId.updateLearnPreference(this, true);
            MotoDeviceId.updateMotoUidPreference(this, true);
            LocationContextEventUtils.sendOptInLocationRequest(getApplicationContext(), true);
            displayCardsScreen();
        } else {
           Intent intent = new Intent(INTENT_ACTION_SSO_ADD_ACCOUNT);
            // mAccounts is null only when no account list has been loaded, so the stored Motorola
            // email is sent instead.
            if (mAccounts == null) {
                intent.putExtra(GOOGLEID, mCurrentMotorolaEmail);
            } else {
                intent.putExtra(GOOGLEID, mAccounts[mSelectedIndex].name);
            }
            startActivityForResult(intent, REQUEST_MOTO_ID_ASSOCIATION);
        }
    }

    /**
     * The decline is always logged. The preferences are turned off only when a BACK_INTENT was
     * supplied, and in that case this activity finishes after starting it.
     */
    @Override
    public void onBackPressed() {
        AnalyticsHelper.logMotorolaDeviceIdActionEvent(this, ANALYTICS_DEVICE_ID_DECLINED, ANALYTICS_DEVICE_ID_OPT_IN_DESC);
        if (getIntent() == null || !getIntent().hasExtra(BACK_INTENT)) {
            super.onBackPressed();
        } else {
            MotoDeviceId.updateLearnPreference(this, false);
            MotoDeviceId.updateMotoUidPreference(this, false);
            Intent intent = getIntent().getParcelableExtra(BACK_INTENT);
            AndroidUtils.startActivity(this, intent);
            finish();
            // Passing 0, 0 suppresses the transition animation between the two screens.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Opens the cards screen and finishes this one with no transition, so Back from the cards
     * screen does not return here.
     */
    private void displayCardsScreen() {
        AndroidUtils.startActivity(this, new Intent(this, CardsActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }

    public void onClickPrivacy(View v) {
        Intent i = new Intent(this, PrivacyActivity.class);
        // hide the privacy box
        i.putExtra("show_privacy_box", false);
        AndroidUtils.startActivity(this, i);
    }

    /**
     * Only accounts of type com.google are returned; the array is empty when there are none.
     */
    private Account[] getAccounts() {
        final AccountManager accountManager = AccountManager.get(this);
        return accountManager.getAccountsByType("com.google");
    }

    /**
     * A picked account is shown only if no Motorola ID has been stored in the meantime. An OK from
     * the SSO association repeats the immediate opt-in steps of onClickYes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == PICK_ACCOUNT_REQUEST && resultCode == RESULT_OK) {
                mCurrentMotorolaEmail = MotoDeviceId.getCurrentMotorolaIdEmail(getApplicationContext());
            if (mCurrentMotorolaEmail == null || mCurrentMotorolaEmail.isEmpty()) {
                String authAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                mSelectedEmailView.setText(authAccount);
                updateSelectedIndex(authAccount);
            }
        } else if (requestCode == REQUEST_MOTO_ID_ASSOCIATION && resultCode == RESULT_OK) {
            AnalyticsHelper.logMotorolaDeviceIdActionEvent(this, ANALYTICS_DEVICE_ID_OPT_IN, ANALYTICS_DEVICE_ID_OPT_IN_DESC);
            AndroidUtils.setComponentEnabled(this, MotoDeviceAccountReceiver.class, true);
            AndroidUtils.setComponentEnabled(this, MotoDeviceCEReceiver.class, true);
            MotoDeviceId.updateLearnPreference(this, true);
            MotoDeviceId.updateMotoUidPreference(this, true);
            LocationContextEventUtils.sendOptInLocationRequest(getApplicationContext(), true);
            displayCardsScreen();
        }
    }
    /**
     * Reloads the accounts and counts up from -1, stopping at the match. For accounts [a, b, c]
     * and "b", the index goes -1 to 0 (a) to 1 (b, match). With no match it ends at the last
     * index, and with no accounts it stays -1.
     */
    private void updateSelectedIndex(String selectedAuthAccount) {
        mAccounts = getAccounts();
        mSelectedIndex = -1;
        for (Account accnt : mAccounts) {
            mSelectedIndex += 1;
            if ((accnt.name.equals(selectedAuthAccount))) {
                break;
            }
        }
    }

    /**
     * Chooses the state again in the same way as adjustScreen, because accounts or the Motorola ID
     * may have changed while another screen was in front.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        mCurrentMotorolaEmail = MotoDeviceId.getCurrentMotorolaIdEmail(getApplicationContext());

        if (null != mCurrentMotorolaEmail) {
            displayChangeAccount();
        } else {
            mAccounts = getAccounts();

            if (null != mAccounts && (mAccounts.length > 0)) {
                // Keeps the index in range when accounts were removed; for example, index 2 with
                // two accounts left resets to 0.
                if (mSelectedIndex >= mAccounts.length) {
                    mSelectedIndex = 0;
                }
                displayPickAccount();
            } else {
                displayAddAccount();
            }
        }
    }
}
