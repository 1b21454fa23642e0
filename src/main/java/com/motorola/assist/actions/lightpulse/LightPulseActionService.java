/*
 * Routes each start or stop intent to the LightPulseAction singleton, which it gets through the
 * application context, and runs on the IntentService worker thread. Any other action is only
 * logged as a warning.
 */
package com.motorola.assist.actions.lightpulse;

import android.app.IntentService;
import android.content.Intent;

import com.motorola.contextaware.common.util.Logger;

public class LightPulseActionService extends IntentService {
   private static final String TAG = "LightPulseActionService";

   public LightPulseActionService() {
      super(TAG);
   }

   protected void onHandleIntent(Intent intent) {
      Logger.d(TAG, new Object[]{"Handle intent: ", intent.toUri(1)});
      String action = intent.getAction();
      // Putting the constant first means a null action does not throw. It falls through to the
      // warning branch instead.
      if ("com.motorola.assist.intent.action.START_ACTION".equals(action)) {
         LightPulseAction.getInstance(getApplicationContext()).start(intent);
      } else if ("com.motorola.assist.intent.action.STOP_ACTION".equals(action)) {
         LightPulseAction.getInstance(getApplicationContext()).stop(intent);
      } else {
         Logger.w(TAG, "Unknown intent: " + intent);
      }
   }
}
