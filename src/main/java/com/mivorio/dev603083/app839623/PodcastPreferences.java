/*
 * Shows PodcastPreferencesFragment inside podcast_pref_content, under a toolbar used as the action
 * bar whose up button closes the screen. getDefaultPlayMode reads the DEFAULT_PLAY_MODE value that
 * the fragment's list preference stores in the default preferences.
 */
package com.mivorio.dev603083.app839623;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
  protected Toolbar toolbar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.podcast_preferences_layout);

    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // The fragment is replaced rather than added, so a recreated activity ends up with one
    // fragment in the container instead of a stacked copy.
    ft.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment());
    ft.commit();

    toolbar = findViewById(R.id.toolbar);
    if(toolbar != null) {
      setSupportActionBar(toolbar);
    }
    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.getDisplayOptions();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      // Up finishes the activity instead of navigating to a parent, which returns to whatever
      // screen launched it.
      case android.R.id.home: {
        finish();
      } break;
    }

    return super.onOptionsItemSelected(item);
  }

  public static PlayerType getDefaultPlayMode(Context c) {
    PlayerType playerType = PlayerType.STREAM;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
    if(prefs != null) {
      // The stored string must be a PlayerType constant name, because valueOf throws on anything
      // else; with no stored value the result is STREAM.
      playerType = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
    }

    return playerType;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStop() {
    super.onStop();
    AdLoader.onActivityStop(this);
  }
}
