/*
 * Applies status changes to category models and saves them through the content resolver. One
 * shared instance is created on the first getInstance call. Every transition runs under a single
 * lock, so two callers cannot interleave the read, check and save steps of doTransition. The only
 * change it writes is from the removed status to the enabled status. An enabled category is left
 * untouched with nothing logged, and any other pair is logged as a warning and dropped.
 */
package com.motorola.assist.engine.category;

import android.content.Context;

import com.motorola.assist.provider.AssistContract;
import com.motorola.assist.provider.CategoryModel;
import com.motorola.contextaware.common.util.Logger;

/**
 * Manages the state of categories as they transition.
 */
public class CategoryManager {

    private static final String TAG = "CategoryManager";
    public static final String ACTIVITY_KEY = "activity";
    public static final String LOCATION_KEY = "location";

    private final Context mContext;
    private final Object mCategoryLock = new Object();

    private CategoryManager(Context context) {
        mContext = context;
    }

    /**
     * Singleton instance getter
     */
    private static CategoryManager sInstance;
    private static final Object sLock = new Object();

    /**
     * The context from the first call is kept for the life of the instance, and contexts passed on
     * later calls are ignored.
     */
    public static final CategoryManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new CategoryManager(context);
            }
            return sInstance;
        }
    }

    public void transitionCategory(CategoryModel category, int nextStatus) {

        synchronized (mCategoryLock) {
            doTransition(category, nextStatus);
        }
    }

    private void doTransition(CategoryModel category, int nextStatus) {
        int currentStatus = category.getStatus();
        // Status 2 is final; only the transition 0 -> 2 is allowed
        if (currentStatus != AssistContract.Category.STATUS_ENABLED) {
            Logger.i(TAG, "Transition category status: ", category.getKey(), " from:", currentStatus, ", to: ", nextStatus);
            // Any other pair, including removed to removed, goes to the warning branch, and the
            // model is neither changed nor saved.
            if (currentStatus == AssistContract.Category.STATUS_REMOVED && nextStatus == AssistContract.Category.STATUS_ENABLED) {
                category.setStatus(nextStatus);
                category.save(mContext.getContentResolver());
            } else {
                Logger.w(TAG, "Cannot transition category: ", category.getKey(), " from:", currentStatus, ", to: ", nextStatus);
            }
        }

    }
}
