/*
 * Defines the contract each suggestion notification fills in: a key, a notification id, string and
 * icon resources, and the intent opened when the notification is tapped.
 */
package com.motorola.assist.ui.suggestions;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.ui.screens.MainActivity;

public abstract class AbstractSuggestion {

    abstract String getKey();
    abstract String getClassSimpleName();
    abstract int getNotificationId();
    abstract int getTitleResId();
    abstract int getSummaryResId();
    abstract int getIconResId();
    abstract int getDescriptionResId();

    /**
     * The default tap target opens the main screen; subclasses can override it to return a
     * different intent.
     */
    Intent getIntent(Context ctx) {
        return new Intent(ctx, MainActivity.class);
    }
}
