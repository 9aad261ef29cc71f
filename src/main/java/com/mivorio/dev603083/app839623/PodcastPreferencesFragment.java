/*
 * Builds a preference screen from the podcast_preferences XML, in which each list preference shows
 * its chosen entry as its summary. onCreatePreferences installs the inflated screen by writing the
 * preference manager's fields directly. onResume sets the play-mode summary and registers for
 * preference changes, and onPause unregisters, so summaries follow changes only while the fragment
 * is resumed.
 */
package com.mivorio.dev603083.app839623;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference defaultPlayModePreference;
  
	@Override
  public final void onCreatePreferences() {
		if (mPreferenceManager == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}
		final PreferenceScreen prefScreen = mPreferenceManager.inflateFromResource(mStyledContext, R.xml.podcast_preferences, getPreferenceScreen());
		boolean changed;
		// Only a different screen object counts as a change; the old screen is detached before it
		// is replaced.
		if (prefScreen != mPreferenceManager.mPreferenceScreen) {
			if (mPreferenceManager.mPreferenceScreen != null) {
				mPreferenceManager.mPreferenceScreen.onDetached();
			}
			mPreferenceManager.mPreferenceScreen = prefScreen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && prefScreen != null) {
			mHavePrefs = true;
			// Message 1 is posted only after init is done and only if none is already queued, so
			// repeated calls don't stack messages.
			if (mInitDone && !mHandler.hasMessages(1)) {
				mHandler.obtainMessage(1).sendToTarget();
			}
		}

    // Cached for onResume; the XML must contain a ListPreference with this key.
    defaultPlayModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");		
	}

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if(sharedPreferences != null) {
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    defaultPlayModePreference.setSummary(defaultPlayModePreference.getEntry().toString());

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if(sharedPreferences != null) {
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Handles the key of any ListPreference, not only the play mode; other preferences keep their
    // summaries unchanged.
    Preference pref = findPreference(key);
    if(pref instanceof ListPreference) {
      pref.setSummary(((ListPreference)pref).getEntry());
    }
  }
}
