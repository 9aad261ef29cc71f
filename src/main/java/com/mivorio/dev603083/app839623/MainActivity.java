/*
 * Home screen on MivorioActivity. The base onCreate sets main_list through setContentView() and
 * adds the toolbar, so the list can be looked up right after super.onCreate. The list shows
 * main_screen_titles, and a tap starts the class named at the same index of main_screen_classes.
 */
package com.mivorio.dev603083.app839623;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Home screen: lists the top-level screens by title and opens the one chosen. */
public class MainActivity extends MivorioActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The two arrays must have the same count and order, since one position indexes both; a
    // shorter class array throws ArrayIndexOutOfBoundsException on tap. Final because the click
    // listener captures it.
    final String[] classNames = getResources().getStringArray(R.array.main_screen_classes);
    ListView list = (ListView) findViewById(R.id.main_list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
        getResources().getStringArray(R.array.main_screen_titles)));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each entry must be a fully qualified activity class name declared in this app.
        startActivity(new Intent().setClassName(MainActivity.this, classNames[position]));
      }
    });
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.main_list);
  }

  @Override protected boolean isToolbarEnabled() { return true; }
  @Override protected boolean isDetailActivity() { return false; }
  @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
  /**
   * Up is neither shown nor handled on the home screen, even though a parent array is supplied.
   */
  @Override protected boolean isParentReachable() { return false; }
  @Override protected boolean getHandleCustomWindowColor() { return false; }
  @Override protected String getActivityTitleForAnalytics() { return getString(R.string.app_name); }
  @Override protected String getActivityTypeForAnalytics() { return "Home"; }
}
