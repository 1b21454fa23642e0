package com.motorola.assist.ui.notifications.suggestion;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.ui.screens.WhatsNewActivity;
import com.motorola.contextual.smartrules2.R;

/**
 * Concrete implementation of abstract suggestion
 *
 * Generates notification to show user what is new
 */
public class WhatsNewSuggestion extends AbstractSuggestion {

    /**
     * Kept in this class so the string getters below can resolve resources from it.
     */
    protected Context mContext;

    /** key for this type of suggestion */
    public static final String KEY = "whatsnew";

    /**
     * Worker class to generate a suggestion to show what is new
     */
    protected WhatsNewSuggestion(Context context) {
        super(context);
        mContext = context;
    }


    /**
     * @see AbstractSuggestion#getKey()
     */
    @Override
    String getKey() {
        return KEY;
    }

    /**
     * @see AbstractSuggestion#getClassSimpleName()
     */
    @Override
    String getClassSimpleName() {
        return WhatsNewSuggestion.class.getSimpleName();
    }

    /**
     * @see AbstractSuggestion#getContentTitle()
     */
    @Override
    String getContentTitle() {
        return mContext.getString(R.string.notification_whats_new_title);
    }

    /**
     * @see AbstractSuggestion#getContentText()
     */
    @Override
    String getContentText() {
        return mContext.getString(R.string.notification_whats_new_summary);
    }

    /**
     * @see AbstractSuggestion#getBigText()
     */
    @Override
    String getBigText() {
        // Big text reuses the summary string, so the expanded and collapsed notification show the
        // same words.
        return mContext.getString(R.string.notification_whats_new_summary);
     }

    /**
     * @see AbstractSuggestion#getSmallIcon()
     */
    @Override
    int getSmallIcon() {
        return R.drawable.ic_notification_assist;
    }

    @Override
    Intent getIntent() {
        // Explicit intent with no extras: tapping the notification opens WhatsNewActivity in this
        // app.
        return new Intent(mContext, WhatsNewActivity.class);
    }

}
