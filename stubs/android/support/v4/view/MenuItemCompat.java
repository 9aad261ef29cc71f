package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's android.support.v4.view.MenuItemCompat: hands on to the
 * framework MenuItem. The refresh progress shows as the item's collapsible action view (the menu
 * item declares android:actionLayout and showAsAction collapseActionView).
 */
public class MenuItemCompat {

  public static boolean expandActionView(MenuItem item) {
    return item.expandActionView();
  }

  public static boolean collapseActionView(MenuItem item) {
    return item.collapseActionView();
  }
}
