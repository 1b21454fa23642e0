/*
 * Hooks the shared action-receiver base up to the light pulse action, supplying only the service
 * class to start and the log tag.
 */
package com.motorola.assist.actions.lightpulse;

import com.motorola.assist.actions.AbstractActionReceiver;

public class LightPulseActionReceiver extends AbstractActionReceiver {
   private static final String TAG = "LightPulseActionReceiver";

   protected Class<?> getActionService() {
      return LightPulseActionService.class;
   }

   protected String getTag() {
      return TAG;
   }
}
