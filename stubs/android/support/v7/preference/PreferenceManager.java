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

  /** mPreferenceScreen: the screen shown by the fragment. */
  public PreferenceScreen c;

  PreferenceManager(Activity activity) {
    preferenceManager = new android.preference.PreferenceManager(activity, 100);
  }

  /** getDefaultSharedPreferences(Context) */
  public static SharedPreferences a(Context context) {
    return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
  }

  /** inflateFromResource(Context, @XmlRes int, PreferenceScreen) */
  public PreferenceScreen a(Context context, int xmlRes, PreferenceScreen rootPreferences) {
    return new PreferenceScreen(preferenceManager.inflateFromResource(context, xmlRes,
        rootPreferences != null ? rootPreferences.screen() : null));
  }
}
