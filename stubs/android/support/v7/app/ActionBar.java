package android.support.v7.app;

/**
 * Stand-in for the support library's android.support.v7.app.ActionBar: the called members only,
 * each handed on to the framework android.app.ActionBar it wraps.
 */
public class ActionBar {
  private final android.app.ActionBar actionBar;

  ActionBar(android.app.ActionBar actionBar) {
    this.actionBar = actionBar;
  }

  public void show() {
    actionBar.show();
  }

  public int getDisplayOptions() {
    return actionBar.getDisplayOptions();
  }

  public void setDisplayShowCustomEnabled(boolean showCustom) {
    actionBar.setDisplayShowCustomEnabled(showCustom);
  }

  public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
    actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
  }

  public void setHomeButtonEnabled(boolean enabled) {
    actionBar.setHomeButtonEnabled(enabled);
  }

  public void setTitle(int resId) {
    actionBar.setTitle(resId);
  }
}
