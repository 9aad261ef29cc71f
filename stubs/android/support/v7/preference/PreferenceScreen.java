package android.support.v7.preference;

/**
 * Stand-in for the support library's android.support.v7.preference.PreferenceScreen: wraps a
 * framework android.preference.PreferenceScreen.
 */
public class PreferenceScreen extends Preference {

  PreferenceScreen(android.preference.PreferenceScreen screen) {
    super(screen);
  }

  android.preference.PreferenceScreen screen() {
    return (android.preference.PreferenceScreen) preference;
  }

  public Preference findPreference(String key) {
    return wrap(screen().findPreference(key));
  }

  /** The framework screen keeps no attachment that needs undoing here. */
  public void onDetached() {
  }
}
