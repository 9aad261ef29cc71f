package android.support.v7.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the support library's android.support.v7.preference.PreferenceManager: hands on
 * to the framework android.preference.PreferenceManager (its Activity constructor and
 * inflateFromResource, present in the framework classes the app is built against). Preferences
 * are stored in the default SharedPreferences.
 */
public class PreferenceManager {
  private final android.preference.PreferenceManager preferenceManager;

  /** The screen shown by the fragment. */
  public PreferenceScreen mPreferenceScreen;

  PreferenceManager(Activity activity) {
    preferenceManager = new android.preference.PreferenceManager(activity, 100);
  }

  public static SharedPreferences getDefaultSharedPreferences(Context context) {
    return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
  }

  public PreferenceScreen inflateFromResource(Context context, int xmlRes, PreferenceScreen rootPreferences) {
    return new PreferenceScreen(preferenceManager.inflateFromResource(context, xmlRes,
        rootPreferences != null ? rootPreferences.screen() : null));
  }
}
