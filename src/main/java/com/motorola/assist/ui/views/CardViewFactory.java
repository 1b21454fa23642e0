/*
 * Maps a mode key to the card view class that renders it. "driving" and "meeting" get the plain
 * CardView, "sleep" a SleepCardView and "home" a HomeCardView. Any other key, including null, is
 * logged and yields null.
 */
package com.motorola.assist.ui.views;

import android.content.Context;

import com.motorola.contextaware.common.util.Logger;

public class CardViewFactory {
  private static final String TAG = CardViewFactory.class.getSimpleName();
  private static final String DRIVE_MODE_KEY = "driving";
  private static final String MEETING_MODE_KEY = "meeting";
  private static final String SLEEP_MODE_KEY = "sleep";
  private static final String WORK_MODE_KEY = "work";
  private static final String HOME_MODE_KEY = "home";
  private CardViewFactory() {
    // Not called
  }

  /**
   * The equals calls run on the constants, so a null key reaches the error branch instead of
   * throwing. Callers must handle a null return.
   */
  public static final CardView create(Context context, String modeKey) {
    CardView view = null;

    if (DRIVE_MODE_KEY.equals(modeKey) || MEETING_MODE_KEY.equals(modeKey)) {
      view = new CardView(context);
    } else if (SLEEP_MODE_KEY.equals(modeKey)) {
      view = new SleepCardView(context);
    } else if (HOME_MODE_KEY.equals(modeKey)) {
      view = new HomeCardView(context);
    } else {
      Logger.e(TAG, "Unknown mode: ", modeKey);
    }

    // The key is stored before returning, so the caller can call initView right away.
    if (view != null) {
      view.setModeKey(modeKey);
    }
    return view;
  }
}
