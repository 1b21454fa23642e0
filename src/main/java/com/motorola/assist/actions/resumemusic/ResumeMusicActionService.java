/*
 * Routes each start or stop intent to the ResumeMusicAction singleton, which it gets through the
 * application context, and runs on the IntentService worker thread. Any other action is only
 * logged as a warning.
 */
package com.motorola.assist.actions.resumemusic;

import android.app.IntentService;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class ResumeMusicActionService extends IntentService {
   private static final String TAG = "ResumeMusicActionService";

   public ResumeMusicActionService() {
      super(TAG);
   }

   protected void onHandleIntent(Intent intent) {
      Logger.d(TAG, new Object[]{"Handle intent: ", intent.toUri(1)});
      String action = intent.getAction();
      // Putting the constant first means a null action does not throw. It falls through to the
      // warning branch instead.
      if ("com.motorola.assist.intent.action.START_ACTION".equals(action)) {
         ResumeMusicAction.getInstance(getApplicationContext()).start(intent);
      } else if ("com.motorola.assist.intent.action.STOP_ACTION".equals(action)) {
         ResumeMusicAction.getInstance(getApplicationContext()).stop(intent);
      } else {
         Logger.w(TAG, "Unknown intent: " + intent);
      }
   }
}
