/*
 * Rebuilds the home actions list from its adapter and enables each action only while the last
 * location update reported a confirmed location. CardFragment's location callback sets the flag
 * and immediately rebuilds the list. Because the flag starts false, every action stays disabled
 * until a confirmed update arrives.
 */
package com.motorola.assist.ui.views;

import android.database.DataSetObserver;
import android.view.View;

import com.motorola.assist.location.LocationObjects;
import com.motorola.assist.ui.fragments.CardFragment;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

/**
 * Populates the ActionsListView with the home "Actions" (checkbox buttons) and enables them only
 * while the home location is confirmed.
 */
public class HomeActionsObserver extends DataSetObserver implements CardFragment.LocationUpdateListener, LocationObjects {

  private static final String TAG = HomeActionsObserver.class.getSimpleName();
  ActionsListView mListView;
  private boolean mIsLocationSupported = false;


  public HomeActionsObserver(ActionsListView listView) {
    mListView = listView;
  }

  @Override
  public void onChanged() {
    
    // An unsupported locale clears the flag before this rebuild, so every action is drawn
    // disabled.
    if (!isLocaleSupported())
      mIsLocationSupported = false;
    
    mListView.removeAllViews();

    int count = mListView.mAdapter.getCount();

    // Passing null as the convert view asks the adapter for a new view, so default colours come
    // from the layout. Enabled rows therefore need no colour reset.
    for (int i = 0; i < count; i++) {
      // Don't recycle views
      View view = mListView.mAdapter.getView(i, null, mListView);

      // Null views are skipped rather than added.
      if (view != null) {
        ActionsAdapter.ViewHolder viewHolder = (ActionsAdapter.ViewHolder) view.getTag();

        viewHolder.actionCheckbox.setEnabled(mIsLocationSupported);
        viewHolder.descriptionText.setEnabled(mIsLocationSupported);
        viewHolder.configButton.setEnabled(mIsLocationSupported);

        if(!mIsLocationSupported) {
          viewHolder.actionCheckbox.setTextColor(mListView.getResources().getColor(R.color.location_disabled_text_color));
          viewHolder.descriptionText.setTextColor(mListView.getResources().getColor(R.color.location_disabled_text_color));
        }

        mListView.addView(view);
      }
    }

  }

  @Override
  public void onInvalidated() {
    mListView.removeAllViews();
    super.onInvalidated();
  }

  /**
   * The flag is true only for non-null data in state CONFIRMED. For example, null data or state
   * CURRENT gives false and disables the actions on the rebuild.
   */
  @Override
  public void onLocationUpdated(LocationData data){
    mIsLocationSupported = data != null &&
            data.state == LocationState.CONFIRMED;

    if (Logger.DEVELOPMENT) {
      Logger.d(TAG, "onResult: mIsLocationSupported = ", mIsLocationSupported);
    }
    onChanged();
  }
  
  private boolean isLocaleSupported() {
    return mListView.getContext().getResources().getBoolean(R.bool.is_locale_supported);
  }
}
