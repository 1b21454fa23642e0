/*
 * Rebuilds the ActionsListView's children from its adapter on each data change, and clears them on
 * invalidation.
 */
package com.motorola.assist.ui.views;

import android.database.DataSetObserver;

public class ActionsObserver extends DataSetObserver {

    ActionsListView mListView;

    public ActionsObserver(ActionsListView listView){
        mListView = listView;
    }

    @Override
    public void onChanged () {
        doChange();
        super.onChanged();
    }

    protected void doChange() {
        mListView.removeAllViews();
        for (int i = 0; i < mListView.mAdapter.getCount(); i++) {
            // Passing a null convertView makes the adapter create a new row for every item.
            mListView.addView(mListView.mAdapter.getView(i, null, mListView));
        }
    }

    @Override
    public void onInvalidated () {
        mListView.removeAllViews();
        super.onInvalidated();
    }

}
