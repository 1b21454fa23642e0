/*
 * Base for action settings screens. On create it enables the action bar's up button, loads a
 * slide-in animation, reads the mode and action keys from the launching intent and logs a UI
 * analytics event under the name the subclass passed in. Subclasses set mRoot so it is animated on
 * each resume. They set mIsConfigUpdated after changing settings, and on pause that flag makes
 * ActionHelper enable the action again. The home button finishes the screen.
 */
package com.motorola.assist.actions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.motorola.assist.utils.ActionHelper;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.hanashi.R;

/**
 * Base class for all Action configuration {@link Activity}s.
 */
public abstract class AbstractConfigActivity extends Activity {
    private static final String TAG = "AbstractConfigActivity";
    private static final String UNKNOWN_ANALYTICS_DATA = "UNKNOWN";
    protected View mRoot;
    protected String mModeKey;
    protected String mActionKey;
    protected Animation mAnim;
    /**
     * Nothing here resets the flag, so once it is set every later pause re-enables the action.
     */
    protected boolean mIsConfigUpdated = false;

    private final String mName;

    public AbstractConfigActivity(String name) {
        mName = name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        Intent intent = getIntent();
        // Either key is null if the launching intent lacks that extra. Subclasses can read the
        // keys only after calling super.onCreate.
        mModeKey = intent.getStringExtra("com.motorola.assist.intent.extra.MODE_KEY");
        mActionKey = intent.getStringExtra("com.motorola.assist.intent.extra.ACTION_KEY");
        AnalyticsHelper.logUIEvent(this, mName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stays null until the subclass assigns it in its own onCreate, and then no animation
        // runs.
        if (mRoot != null) {
            mRoot.startAnimation(mAnim);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsConfigUpdated) {
            ActionHelper.enableAction(this, mActionKey);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }
}
