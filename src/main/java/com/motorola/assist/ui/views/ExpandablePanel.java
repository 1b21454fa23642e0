package com.motorola.assist.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.motorola.hanashi.R;

/**
 * Card panel that shows or hides its content when its handle is tapped. The handle is the child
 * with id header_container and the content the child with id actions_container. The content's
 * visibility is changed before the listener is told, so a listener can read it.
 */
public class ExpandablePanel extends LinearLayout {

    public interface OnExpandListener {
        void onExpand(View handle, View content);

        void onCollapse(View handle, View content);
    }

    private View mHandle;
    private View mContent;
    private boolean mExpanded;
    private OnExpandListener mListener;

    public ExpandablePanel(Context context) {
        super(context);
    }

    public ExpandablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHandle = findViewById(R.id.header_container);
        mContent = findViewById(R.id.actions_container);
        // The layout decides the first state: a visible content starts expanded.
        mExpanded = mContent.getVisibility() == View.VISIBLE;
        mHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCard();
            }
        });
    }

    public void setOnExpandListener(OnExpandListener listener) {
        mListener = listener;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void toggleCard() {
        mExpanded = !mExpanded;
        mContent.setVisibility(mExpanded ? View.VISIBLE : View.GONE);
        if (mListener != null) {
            if (mExpanded) {
                mListener.onExpand(mHandle, mContent);
            } else {
                mListener.onCollapse(mHandle, mContent);
            }
        }
    }
}
