/*
 * Maps a category key to its manager. Only "activity" is known and yields an
 * ActivityCategoryManager. Any other key, including null, logs an error and returns null, which
 * callers must handle.
 */
package com.motorola.assist.engine.mode;

import android.content.Context;

import com.motorola.assist.engine.mode.activity.ActivityCategoryManager;
import com.motorola.contextaware.common.util.Logger;

public class ModeCategoryManagerFactory {
   private static final String TAG = "ModeCategoryMgrFactory";

   private ModeCategoryManagerFactory() {
   }

   public static final ModeCategoryManager create(Context context, String key) {
      if ("activity".equals(key)) {
         return new ActivityCategoryManager(context);
      }
      Logger.e(TAG, "Unknown mode category: ", key);
      return null;
   }
}
