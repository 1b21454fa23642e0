/*
 * Hooks the shared action-receiver base up to the ringer action, supplying only the service class
 * to start and the log tag.
 */
package com.motorola.assist.actions.ringer;

import com.motorola.assist.actions.AbstractActionReceiver;

public class RingerActionReceiver extends AbstractActionReceiver {
   private static final String TAG = "RingerActionReceiver";

   protected Class<?> getActionService() {
      return RingerActionService.class;
   }

   protected String getTag() {
      return TAG;
   }
}
