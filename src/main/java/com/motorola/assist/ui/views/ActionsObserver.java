package com.motorola.assist.ui.views;

import android.database.DataSetObserver;

/**
 * Rebuilds every child of the list view from the adapter on each change; no row views are reused.
 */
public class ActionsObserver extends DataSetObserver {

    ActionsListView mContext;

    public ActionsObserver(ActionsListView context){
        mContext = context;
    }

    @Override
    public void onChanged () {
        doChange();
        super.onChanged();
    }

    protected void doChange() {
        mContext.removeAllViews();
        for (int i = 0; i < mContext.mAdapter.getCount(); i++) {
            // A null convertView makes the adapter create a fresh row for each position.
            mContext.addView(mContext.mAdapter.getView(i, null, mContext));
        }
    }

    @Override
    public void onInvalidated () {
        // Invalidated data leaves the list empty until the next change.
        mContext.removeAllViews();
        super.onInvalidated();
    }

}
