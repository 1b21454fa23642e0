/*
 * Stores and reads one flag in the shared UI preferences that says whether the what's-new screen
 * should be shown; it reads false until set.
 */
package com.motorola.assist.ui.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefWhatsNew {

  private static final String WHATS_NEW_DISPLAY_SCREEN = "whats_new_display_screen";

  public static void setDisplayScreen(Context context, boolean displayScreen) {
    SharedPreferences pref = Prefs.getPreferences(context);
    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean(WHATS_NEW_DISPLAY_SCREEN, displayScreen);
    // apply updates the in-memory preferences at once and writes to disk in the background, so a
    // read right after sees the new value.
    editor.apply();
  }

  public static boolean shouldDisplayWhatsNewScreen(Context context) {
    SharedPreferences pref = Prefs.getPreferences(context);
    return pref.getBoolean(WHATS_NEW_DISPLAY_SCREEN, false);
  }

}
