/*
 * Drive suggestion variant used before opt-in. It keeps the parent key, so it shares the tap
 * intent type, but has its own analytics name, texts and icon.
 */
package com.motorola.assist.ui.notifications.suggestion;

import android.content.Context;

import com.motorola.hanashi.R;

public class IntroDrivingSuggestion extends DrivingSuggestion {

    @Override
    String getClassSimpleName() {
        // Goes into the tap intent's analytics extras, which tells this variant apart from
        // DrivingSuggestion.
        return IntroDrivingSuggestion.class.getSimpleName();
    }

    protected IntroDrivingSuggestion(Context context) {
        super(context);
    }

    @Override
    String getContentTitle() {
        return mContext.getString(R.string.oob_intro_title);
    }

    @Override
    String getContentText() {
        return mContext.getString(R.string.notification_optout_drive_summary);
    }

    @Override
    String getBigText() {
        return mContext.getString(R.string.notification_optout_drive_expanded);
    }

    @Override
    int getSmallIcon() {
        return R.drawable.ic_notification_assist;
    }

}
