package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's android.support.v7.app.AppCompatActivity: the called members
 * only, handed on to the framework Activity (its ActionBar, its FragmentManager).
 */
public class AppCompatActivity extends Activity {

  public void setSupportActionBar(Toolbar toolbar) {
    setActionBar(toolbar);
  }

  /** Null when the window has no action bar. */
  public ActionBar getSupportActionBar() {
    android.app.ActionBar actionBar = getActionBar();
    return actionBar != null ? new ActionBar(actionBar) : null;
  }

  public FragmentManager getSupportFragmentManager() {
    return new FragmentManager(getFragmentManager());
  }

  public void supportInvalidateOptionsMenu() {
    invalidateOptionsMenu();
  }

  /** What the framework retains across a configuration change. */
  @Override
  public Object onRetainNonConfigurationInstance() {
    return onRetainCustomNonConfigurationInstance();
  }

  public Object onRetainCustomNonConfigurationInstance() {
    return null;
  }
}
