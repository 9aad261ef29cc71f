package android.support.v7.preference;

/**
 * Stand-in for the support library's android.support.v7.preference.ListPreference: wraps a
 * framework android.preference.ListPreference.
 */
public class ListPreference extends Preference {

  ListPreference(android.preference.ListPreference preference) {
    super(preference);
  }

  /** Null when the value is not one of the entry values. */
  public CharSequence getEntry() {
    return ((android.preference.ListPreference) preference).getEntry();
  }
}
