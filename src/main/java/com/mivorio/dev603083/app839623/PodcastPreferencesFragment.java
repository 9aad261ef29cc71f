package com.mivorio.dev603083.app839623;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen that listens for preference changes and handles only the keys that resolve to
 * a ListPreference.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference defaultPlayModePreference;
  
	@Override
  public final void a() {
		if (a_4 == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}
		final PreferenceScreen prefScreen = a_4.a(d_3, R.xml.podcast_preferences, b());
		boolean changed;
		if (prefScreen != a_4.c) {
			if (a_4.c != null) {
				a_4.c.l();
			}
			a_4.c = prefScreen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && prefScreen != null) {
			b = true;
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

    // Kept for onResume, which uses it without a null check, so this method must have run first.
    defaultPlayModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");		
	}

  @Override
  public void onPause() {
    super.onPause();
    // The listener is removed in onPause and added back in onResume, so changes made while the
    // fragment is hidden are not seen here.
    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.a(getActivity());
    if(sharedPreferences != null) {
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    defaultPlayModePreference.a((CharSequence)defaultPlayModePreference.f().toString());

    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.a(getActivity());
    if(sharedPreferences != null) {
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys that do not resolve to a ListPreference are ignored.
    Preference pref = a(key);
    if(pref instanceof ListPreference) {
      pref.a(((ListPreference)pref).f());
    }
  }
}
