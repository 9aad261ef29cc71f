package android.support.v7.preference;

/**
 * Stand-in for the support library's android.support.v7.preference.PreferenceScreen: wraps a
 * framework android.preference.PreferenceScreen; `c(String)` is findPreference, `l()` onDetached.
 */
public class PreferenceScreen extends Preference {

  PreferenceScreen(android.preference.PreferenceScreen screen) {
    super(screen);
  }

  android.preference.PreferenceScreen screen() {
    return (android.preference.PreferenceScreen) preference;
  }

  /** findPreference(CharSequence) */
  public Preference c(String key) {
    return wrap(screen().findPreference(key));
  }

  /** onDetached(): the framework screen keeps no attachment that needs undoing here. */
  public void l() {
  }
}
