/*
 * Base for one category of modes. Subclasses map a mode key to its AbstractMode object, and the
 * shared methods look that object up and forward support queries, refresh, reconfigure, boot setup
 * and deactivate feedback to it. When a key has no object, each method logs an error and does
 * nothing. Status changes go through updateModeState, which checks the move against a
 * ModeStateTransition table, swaps the mode's ModeState object, and saves status, token and start
 * time through the content resolver.
 */
package com.motorola.assist.engine.mode;

import android.content.Context;
import android.content.Intent;

import com.motorola.assist.provider.ModeModel;
import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.contextaware.common.util.Logger;

public abstract class ModeCategoryManager {
   private static final String TAG = "ModeCategoryManager";
   protected final Context mContext;
   private final ModeStateTransition mModeStateTransition;

   protected abstract String getKey();

   protected abstract AbstractMode getMode(String str);

   protected abstract void initModes();

   protected abstract void transitionMode(ModeModel modeModel, int i, String str, ModeManager.ModeResult modeResult);

   protected ModeCategoryManager(Context context) {
      this.mContext = context;
      this.mModeStateTransition = new ModeStateTransition();
   }

   /**
    * Returns false when no mode object exists for the key, so an unknown key counts as
    * unsupported.
    */
   protected boolean isModeSupported(ModeModel mode) {
      boolean isModeSupport = false;
      AbstractMode modeObj = getMode(mode.getKey());
      if (modeObj == null) {
         Logger.e(TAG, "Cannot get mode object: ", mode.getKey());
      } else {
         isModeSupport = modeObj.isModeSupported();
      }
      return isModeSupport;
   }

   protected boolean isAssistContextEventSource(ModeModel mode) {
      boolean isAssistContextEventSource = false;
      AbstractMode modeObj = getMode(mode.getKey());
      if (modeObj == null) {
         Logger.e(TAG, "Cannot get mode object: ", mode.getKey());
      } else {
         isAssistContextEventSource = modeObj.isAssistContextEventSource();
      }
      return isAssistContextEventSource;
   }

   /**
    * Refresh runs only for statuses other than 0 and 1, as judged by isValidState. Those two
    * statuses are rejected with an error log.
    */
   protected void refreshMode(ModeModel mode, Intent intent, ModeManager.ModeResult result) {
      if (isValidState(mode)) {
         AbstractMode modeObj = getMode(mode.getKey());
         if (modeObj == null) {
            Logger.e(TAG, "Cannot get mode object to refresh: ", mode.getKey());
         } else {
            modeObj.refreshState(intent, result);
         }
      } else {
         Logger.e(TAG, "Cannot refresh mode: ", mode.getKey(), " because of invalid status: ", Integer.valueOf(mode.getStatus()));
      }
   }

   protected void reconfigureMode(ModeModel mode, Intent intent) {
      AbstractMode modeObj = getMode(mode.getKey());
      if (modeObj == null) {
         Logger.e(TAG, "Cannot get mode object to reconfigure: ", mode.getKey());
      } else {
         modeObj.reconfigure(intent);
      }
   }

   protected void initModeOnBootCompleted(ModeModel mode) {
      AbstractMode modeObj = getMode(mode.getKey());
      if (modeObj == null) {
         Logger.e(TAG, "Cannot get mode object to init mode: ", mode.getKey());
      } else {
         modeObj.initModeOnBootCompleted();
      }
   }

   protected boolean isValidTransition(int startStatus, int nextStatus) {
      return this.mModeStateTransition.isValid(startStatus, nextStatus);
   }

   protected boolean updateModeState(ModeModel mode, int nextStatus, String token, ModeManager.ModeResult result) {
      Logger.d(TAG, "Update mode state: ", mode.getKey(), ", next status: ", Integer.valueOf(nextStatus), ", token: ", token);
      boolean updateResult = false;
      // The status stored on the model is the start point, and the transition table decides
      // whether nextStatus may follow it. For example, 0 to 5 is refused while 2 to 5 is allowed.
      int startStatus = mode.getStatus();
      if (isValidTransition(startStatus, nextStatus)) {
         ModeState nextModeStateObject = createModeStateObject(nextStatus);
         if (nextModeStateObject == null) {
            Logger.e(TAG, "Cannot create state object. Invalid next status: ", Integer.valueOf(nextStatus));
         } else {
            AbstractMode modeObj = getMode(mode.getKey());
            if (modeObj == null) {
               Logger.e(TAG, "Cannot get mode object for: ", mode.getKey());
            } else {
               // The old state's exit runs before the new state's enter and handle. The handle
               // call receives the prior status as startStatus.
               ModeState lastModeState = modeObj.getModeState();
               if (lastModeState != null) {
                  lastModeState.exit();
               }
               nextModeStateObject.enter();
               nextModeStateObject.handle(modeObj, startStatus);
               modeObj.setModeState(nextModeStateObject);
               mode.setStatus(nextStatus);
               mode.setToken(token);
               // The previous start time is read before it is overwritten so that the analytics
               // call can still use it.
               long lastLogTime = mode.getStartTime();
               // The start time is stamped only when entering status 5. Every other status resets
               // it to 0.
               mode.setStartTime(nextStatus == 5 ? System.currentTimeMillis() : 0);
               mode.save(this.mContext.getContentResolver());
               // The key is added to the result and true is returned only after the save. Any
               // earlier failure returns false without touching the model.
               result.updatedModeKeys.add(mode.getKey());
               updateResult = true;
               AnalyticsHelper.logModeEvent(this.mContext, mode, startStatus, lastLogTime, modeObj.getModeConfig());
            }
         }
      } else {
         Logger.w(TAG, "Cannot update state for mode: ", mode.getKey(), " from: ", Integer.valueOf(startStatus), " to: ", Integer.valueOf(nextStatus));
      }
      return updateResult;
   }

   /**
    * Unlike updateModeState, this checks no transition, calls no enter, exit or handle, and saves
    * nothing. It only attaches the state object for the status already stored.
    */
   protected boolean initModeState(ModeModel mode) {
      boolean initResult = false;
      int status = mode.getStatus();
      ModeState modeState = createModeStateObject(status);
      if (modeState == null) {
         Logger.e(TAG, "Init mode state. Cannot create state object for status: ", Integer.valueOf(status));
      } else {
         AbstractMode modeObj = getMode(mode.getKey());
         if (modeObj == null) {
            Logger.e(TAG, "Init mode state. Cannot get mode object for: ", mode.getKey());
         } else {
            modeObj.setModeState(modeState);
            initResult = true;
         }
      }
      return initResult;
   }

   private ModeState createModeStateObject(int nextStatus) {
      return ModeManager.ModeStateFactory.create(nextStatus);
   }

   /**
    * Statuses 0 and 1 fail this check. Every other value passes, including values the transition
    * table lacks.
    */
   private boolean isValidState(ModeModel mode) {
      int status = mode.getStatus();
      return (status == 1 || status == 0) ? false : true;
   }

   protected void sendDeactivateFeedback(ModeModel mode) {
      AbstractMode modeObj = getMode(mode.getKey());
      if (modeObj == null) {
         Logger.e(TAG, "Cannot get mode object to send deactivate feedback: ", mode.getKey());
      } else {
         modeObj.sendDeactivateFeedback();
      }
   }
}
