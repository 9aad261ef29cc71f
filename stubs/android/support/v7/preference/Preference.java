package android.support.v7.preference;

/**
 * Stand-in for the support library's android.support.v7.preference.Preference: wraps a framework
 * android.preference.Preference.
 */
public class Preference {
  final android.preference.Preference preference;

  Preference(android.preference.Preference preference) {
    this.preference = preference;
  }

  /**
   * Each call makes a new wrapper, unlike the support library, where lookups return the one stored
   * Preference.
   */
  static Preference wrap(android.preference.Preference preference) {
    if (preference instanceof android.preference.ListPreference) {
      return new ListPreference((android.preference.ListPreference) preference);
    }
    return preference != null ? new Preference(preference) : null;
  }

  public void setSummary(CharSequence summary) {
    preference.setSummary(summary);
  }
}
