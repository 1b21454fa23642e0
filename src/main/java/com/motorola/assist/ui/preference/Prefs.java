/*
 * Gives every caller of getPreferences the same private SharedPreferences file, so classes such as
 * PrefWhatsNew share one store.
 */
package com.motorola.assist.ui.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

  static final String UI_PREFS_NAME = "com.motorola.contextaware_preferences";

  private Prefs(){}

  public static final SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(UI_PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static final String getUiPrefsName() {
    return UI_PREFS_NAME;
  }
}
