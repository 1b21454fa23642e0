/*
 * Base activity for preference screens, built with a name that is logged as a UI event. onCreate
 * shows the action bar's up arrow, loads a slide-in animation and logs the name. Each onResume
 * plays that animation on mRoot, but only after a subclass has set mRoot.
 */
package com.motorola.assist.ui.preference;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.hanashi.R;

public abstract class  AbstractPrefsActivity extends Activity {

    private final String mName;
    protected Animation mAnim;
    protected View mRoot;

    public AbstractPrefsActivity(String name) {
        mName = name;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Loaded in onCreate, which runs before onResume, so mAnim is ready whenever mRoot is set.
        mAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        AnalyticsHelper.logUIEvent(this, mName);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (mRoot != null) {
          mRoot.startAnimation(mAnim);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up calls finish instead of starting a parent activity, so the screen below comes
                // back as it was.
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
