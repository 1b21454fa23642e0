/*
 * Base for configuration screens started with mode and action key extras: onCreate reads them and
 * prepares an entrance animation, each onResume plays it on the subclass's root view, and each
 * onPause broadcasts an enable-action intent once a subclass marks the configuration as updated.
 * The home button closes the screen.
 */
package com.motorola.hanashi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

public abstract class AbstractConfigActivity extends Activity {

    private static final String TAG = "AbstractConfigActivity";

    /**
     * Taken from the launching intent's extras; null when the extra is absent.
     */
    protected String mModeKey;

    protected String mActionKey;

    /**
     * Set by subclasses; never reset here, so every later pause broadcasts again.
     */
    protected boolean mIsConfigUpdated = false;

    /**
     * Subclasses assign this; while null, onResume plays no animation.
     */
    protected View mRoot;

    protected Animation mAnim;

    private static final String EXTRA_MODE_KEY = "com.motorola.assist.intent.extra.MODE_KEY";

    private static final String EXTRA_ACTION_KEY =
            "com.motorola.assist.intent.extra.ACTION_KEY";

    private static final String ACTION_ENABLE_ACTION =
            "com.motorola.assist.intent.action.ENABLE_ACTION";

    /**
     * Milliseconds; overrides the duration defined in the animation resource.
     */
    private static final long SCREEN_ANIM_DURATION = 500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mAnim = AnimationUtils.loadAnimation(this, R.anim.picker_anim);
        mAnim.setDuration(SCREEN_ANIM_DURATION);

        Intent intent = getIntent();
        mModeKey = intent.getStringExtra(EXTRA_MODE_KEY);
        mActionKey = intent.getStringExtra(EXTRA_ACTION_KEY);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRoot != null) {
            mRoot.startAnimation(mAnim);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasting on pause covers both leaving the screen and finishing it.
        if (mIsConfigUpdated) {
            enableAction(this, mActionKey);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The action bar's up button, enabled in onCreate, just closes this screen.
            case android.R.id.home:
                AbstractConfigActivity.this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Static so other code can enable an action without an instance; a null actionKey is sent as
     * is.
     */
    public static final void enableAction(Context context, String actionKey) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "ActionKey = ", actionKey);
        }
        Intent intent = new Intent(ACTION_ENABLE_ACTION);
        // Explicit to this app, so the manifest receiver gets it on Android 8 and later.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ACTION_KEY, actionKey);
        context.sendBroadcast(intent);
    }

}
