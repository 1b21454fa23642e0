/*
 * A preference row that uses the shared pref_view layout; tapping it opens the PrefDriveSetting
 * screen through AndroidUtils.startActivity, not by calling the context directly.
 */
package com.motorola.assist.ui.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.assist.utils.AndroidUtils;
import com.motorola.hanashi.R;

public class PrefDriving extends Preference {
    public PrefDriving(Context context) {
        super(context);
    }

    public PrefDriving(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefDriving(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // The parent argument is not used; the view is inflated without being attached to it.
        return inflater.inflate(R.layout.pref_view, null);
    }

    @Override
    protected void onClick() {
        super.onClick();
        // No extras are passed; PrefDriveSetting reads its state from shared preferences and the
        // content provider.
        Intent intent = new Intent(getContext(), PrefDriveSetting.class);
        AndroidUtils.startActivity(getContext(), intent);
    }
}
