/*
 * Lays out action rows in a LinearLayout instead of a scrolling list. initialize links an adapter
 * to an observer, and the observer rebuilds the child views whenever the adapter's data changes.
 */
package com.motorola.assist.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * Custom list view, to display action items.
 */
public class ActionsListView extends LinearLayout {

    Adapter mAdapter;
    DataSetObserver mObserver;

    public ActionsListView(Context context) {
        super(context);
    }

    public ActionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Unregisters the previous observer so the old adapter stops rebuilding this view, then calls
     * onChanged right away to build the first rows.
     */
    public void initialize(Adapter adapter, DataSetObserver observer) {
        if (mAdapter != null && mObserver != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        mAdapter = adapter;
        mObserver = observer;

        mAdapter.registerDataSetObserver(mObserver);
        mObserver.onChanged();
    }

    /**
     * Needs initialize to have run first, since mObserver is set only there.
     */
    public void refreshView() {
        mObserver.onChanged();
    }

}
