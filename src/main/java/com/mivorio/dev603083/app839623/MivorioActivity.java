package com.mivorio.dev603083.app839623;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView() and, when
 * isToolbarEnabled(), puts a toolbar above it as the action bar, so a subclass can look up its
 * views right after super.onCreate. Up starts the first class of getParentClassNamesArray() when
 * isParentReachable(). onDelayedAdLoad() runs once, AD_LOAD_DELAY_MS after onCreate.
 */
public abstract class MivorioActivity extends AppCompatActivity {
  private static final long AD_LOAD_DELAY_MS = 2000;

  /** Answers whether a screen's parent can be reached by Up. */
  public static class NavigationChecker {
    /**
     * True when the activity's first parent class is another class than its own. The style names
     * the Up arrow style; every screen passes "material".
     */
    public boolean isParentReachable(Activity activity, String style) {
      String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
      return parents.length > 0 && !parents[0].equals(activity.getClass().getName());
    }
  }

  private Toolbar toolbar;

  /** Sets the screen's layout with setContentView(int) or setContentView(View). */
  protected abstract void setContentView();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isDetailActivity();

  /** Class names of the screens Up leads to; the first is started. */
  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isParentReachable();

  protected abstract boolean getHandleCustomWindowColor();

  /** Analytics are not rebuilt: nothing reads these two. */
  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView();
    if (isToolbarEnabled()) {
      ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
      View screen = content.getChildAt(0);
      content.removeView(screen);
      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      toolbar = new Toolbar(this);
      root.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      root.addView(screen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
      content.addView(root);
      setSupportActionBar(toolbar);
      getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }

    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        onDelayedAdLoad();
      }
    }, AD_LOAD_DELAY_MS);
  }

  /** Called once, some time after onCreate, to load the screen's content ad. */
  public void onDelayedAdLoad() {
  }

  /** Toolbar colours taken from the screen's artwork (-1 = none); nothing extracts them yet. */
  protected void onToolbarSwatchReady(int color, int textColor) {
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /** Ends a subclass's onCreateOptionsMenu(Menu) once it has inflated its items: show is the result. */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
    return show && super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      Intent intent = new Intent();
      intent.setClassName(this, getParentClassNamesArray()[0]);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
