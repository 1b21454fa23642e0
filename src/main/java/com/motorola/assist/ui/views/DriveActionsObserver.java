/*
 * Rebuilds an ActionsListView's children from its adapter whenever the data set changes. It greys
 * out and unchecks the driving talk-to-me action when a resource flag marks the current locale as
 * unsupported. An invalidation clears the list.
 */
package com.motorola.assist.ui.views;

import android.database.DataSetObserver;
import android.view.View;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

public class DriveActionsObserver extends DataSetObserver {
  private static final String TAG = DriveActionsObserver.class.getSimpleName();
  ActionsListView mListView;
  public static final String ACTION_KEY_TALK_TO_ME_DRIVING = "com.motorola.hanashi.talktome.driving";

  public DriveActionsObserver(ActionsListView listView) {
    mListView = listView;
  }

  @Override
  public void onChanged() {
    mListView.removeAllViews();

    // All existing children are removed first, so the list always matches the adapter's current
    // count. Each view's tag must be a ViewHolder, and the checkbox tag must be a non-null String
    // action key.
    for (int i = 0; i < mListView.mAdapter.getCount(); i++) {
      // Don't recycle views
      View view = mListView.mAdapter.getView(i, null, mListView);
      
      ActionsAdapter.ViewHolder viewHolder = (ActionsAdapter.ViewHolder) view.getTag();
      
      String actionKey = (String) viewHolder.actionCheckbox.getTag();
      if(Logger.DEVELOPMENT) Logger.d(TAG, "onChanged: ", actionKey);
      if (actionKey.equals(ACTION_KEY_TALK_TO_ME_DRIVING)) {
        if(!isLocaleSupported())
          disableTalkToMe(viewHolder);
      }

      mListView.addView(view);
    }
    super.onChanged();
  }

  /**
   * Unchecks the checkbox and disables the checkbox, description and config button. The checkbox
   * and description text are painted with the disabled colour.
   */
  private void disableTalkToMe(ActionsAdapter.ViewHolder viewHolder) {
   if(viewHolder != null){
     viewHolder.actionCheckbox.setEnabled(false);
     viewHolder.actionCheckbox.setChecked(false);
     viewHolder.descriptionText.setEnabled(false);
     viewHolder.configButton.setEnabled(false);
     viewHolder.actionCheckbox.setTextColor(mListView.getResources().getColor(R.color.location_disabled_text_color));
     viewHolder.descriptionText.setTextColor(mListView.getResources().getColor(R.color.location_disabled_text_color));
   }
  }

  @Override
  public void onInvalidated() {
    mListView.removeAllViews();
    super.onInvalidated();
  }
  
  /**
   * Reads a boolean resource, so its value follows whichever resource qualifiers match the device
   * configuration.
   */
  private boolean isLocaleSupported() {
    return mListView.getContext().getResources().getBoolean(R.bool.is_locale_supported);
  }  
}
