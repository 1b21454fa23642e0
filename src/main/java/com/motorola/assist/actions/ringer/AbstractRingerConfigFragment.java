/*
 * Base fragment for the ringer action's settings screen. It reads a mode key from its arguments,
 * inflates a shared layout, and passes the layout to a subclass's initViews. That subclass may
 * call initExceptionCheckBoxes and initOptionRadioButtons to bind the favorites, repeated-calls
 * and silence/vibrate controls to RingerActionPrefs under that key. Each user change is written to
 * prefs, reported to the hosting activity, broadcast inside the package with the mode key, and
 * logged to analytics under the subclass's action key. The mode key must be read in onCreate
 * before the view is built, because every prefs read and write uses it.
 */
package com.motorola.assist.actions.ringer;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.motorola.assist.actions.ActionConfigInterface;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

public abstract class AbstractRingerConfigFragment extends Fragment {

    /**
     * Argument key under which whoever creates the fragment supplies the mode key. It is
     * package-private so code in this package can build the arguments bundle.
     */
    static final String ARGS_MODE_KEY = "ARGS_MODE_KEY";
    private static final String TAG = "AbstractRingerConfigFragment";
    /**
     * Scopes every prefs read and write, analytics event and broadcast in this class. It stays
     * null when there are no arguments or no entry for ARGS_MODE_KEY.
     */
    private String mModeKey;

    /**
     * Stored values captured while the controls are set up. Within this class they are only read
     * inside the init methods.
     */
    private boolean mInitialRingForFavoritesOption;
    private boolean mInitialRingForMultipleCallsOption;
    private boolean mInitialVibrateOption;

    public AbstractRingerConfigFragment() {
        super();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mModeKey stays null, and every later prefs call receives a null key.
        final Bundle args = getArguments();
        if (args != null) {
            mModeKey = args.getString(ARGS_MODE_KEY);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.ringer_action_config_fragment, container,
                false);

        // Controls are bound to stored settings before the slide-in animation starts, so the view
        // already shows them when it appears.
        initViews(rootView);

        Animation anim;
        anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        rootView.startAnimation(anim);

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreate because it needs getActivity() to return the host
        // activity.
        AnalyticsHelper.logUIEvent(getActivity(), "DoNotLog");
    }

    /**
     * Hook called from onCreateView with the inflated root. Each subclass chooses which init
     * helpers to call.
     */
    abstract void initViews(View rootView);

    void initExceptionCheckBoxes(final View rootView) {
        // cache the initial settings for analytics purposes
        mInitialRingForFavoritesOption = RingerActionPrefs.getRingForFavoritesOption(getActivity(),
                mModeKey);
        mInitialRingForMultipleCallsOption = RingerActionPrefs
                .getRingForMultipleCallsOption(getActivity(), mModeKey);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "initExceptionCheckBoxes: ModeKey = ", mModeKey);
        }

        final CheckBox favoriteCallsCheckBox = (CheckBox)rootView
                .findViewById(R.id.checkBox_favorite);
        final CheckBox multipleCallsCheckBox = (CheckBox)rootView
                .findViewById(R.id.checkBox_multiple);

        // setChecked runs before the listeners are attached. Restoring the stored state therefore
        // writes nothing back and never calls configChanged. The restored state is logged once
        // here instead.
        favoriteCallsCheckBox.setChecked(mInitialRingForFavoritesOption);
        logCallOptions(RingerAction.KEY_FAVORITE_CALLS, mInitialRingForFavoritesOption);
        multipleCallsCheckBox.setChecked(mInitialRingForMultipleCallsOption);
        logCallOptions(RingerAction.KEY_CALLS_TWICE, mInitialRingForMultipleCallsOption);

        favoriteCallsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                    final boolean isChecked) {
                // The pref is written before configChanged sends the broadcast, so a receiver
                // reading prefs sees the new value.
                RingerActionPrefs.setRingForFavoritesOption(getActivity(), mModeKey, isChecked);
                configChanged();
                logCallOptions(RingerAction.KEY_FAVORITE_CALLS, isChecked);
            }
        });

        multipleCallsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                    final boolean isChecked) {
                RingerActionPrefs
                        .setRingForMultipleCallsOption(getActivity(), mModeKey, isChecked);
                configChanged();
                logCallOptions(RingerAction.KEY_CALLS_TWICE, isChecked);
            }
        });
    }

    /**
     * Records the option as ENABLED or DISABLED under the mode key and the subclass's action key.
     */
    private void logCallOptions(final String callType, final boolean isChecked) {
        AnalyticsHelper.logActionEvent(getActivity().getApplicationContext(), mModeKey,
                getAnalyticsActionKey(), callType, isChecked ? "ENABLED"
                        : "DISABLED");
    }

    void initOptionRadioButtons(final View rootView) {
        final RadioGroup radioGroup = (RadioGroup)rootView.findViewById(R.id.radioGroup_options);
        // Made visible explicitly, so a subclass that never calls this method leaves the group as
        // the layout defines it.
        radioGroup.setVisibility(View.VISIBLE);
        final RadioButton silenceRadioButton = (RadioButton)rootView
                .findViewById(R.id.radioButton_silence);
        final RadioButton vibrateRadioButton = (RadioButton)rootView
                .findViewById(R.id.radioButton_vibrate);

        mInitialVibrateOption = RingerActionPrefs.getVibrateOption(getActivity(), mModeKey);

        // Both buttons are set from one vibrate flag, so exactly one is checked. For example,
        // stored false checks silence, and it is logged as silence ENABLED and vibrate DISABLED.
        // The group listener is attached only afterwards, so this setup triggers no write.
        silenceRadioButton.setChecked(!mInitialVibrateOption);
        vibrateRadioButton.setChecked(mInitialVibrateOption);
        logRingerAnalytics(!mInitialVibrateOption, mInitialVibrateOption);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // Any other checked id writes no pref but still reaches configChanged.
                switch (checkedId) {
                    case R.id.radioButton_silence:
                        RingerActionPrefs.setVibrateOption(getActivity(), mModeKey, false);
                        logRingerAnalytics(true, false);
                        break;
                    case R.id.radioButton_vibrate:
                        RingerActionPrefs.setVibrateOption(getActivity(), mModeKey, true);
                        logRingerAnalytics(false, true);
                        break;
                }
                configChanged();
            }
        });
    }

    /**
     * Logs two events per call, one for silence and one for vibrate, each ENABLED or DISABLED.
     */
    private void logRingerAnalytics(final boolean silenceStatus, final boolean vibrateStatus) {
        AnalyticsHelper.logActionEvent(getActivity().getApplicationContext(), mModeKey,
                getAnalyticsActionKey(), RingerAction.KEY_SILENCE,
                silenceStatus ? "ENABLED" : "DISABLED");
        AnalyticsHelper.logActionEvent(getActivity().getApplicationContext(), mModeKey,
                getAnalyticsActionKey(), RingerAction.KEY_VIBRATE,
                vibrateStatus ? "ENABLED" : "DISABLED");
    }

    /**
     * The cast throws ClassCastException unless the host activity implements
     * ActionConfigInterface.
     */
    private void configChanged() {
        ((ActionConfigInterface)getActivity()).onConfigChanged();
        sendUpdateIntent();
    }

    private void sendUpdateIntent() {
        // RingerAction.onHandleEvent matches this same action string and compares the MODE_KEY
        // extra with the running mode. setPackage limits delivery to this app's package.
        Intent i = new Intent("com.motorola.assist.actions.ringer.ACTION_RINGER_ACTION_PREFS_CHANGED");
        i.putExtra("com.motorola.assist.intent.extra.MODE_KEY", mModeKey);
        i.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(i);
    }

    /**
     * Action key that tags every analytics event sent from this fragment.
     */
    protected abstract String getAnalyticsActionKey();
}
