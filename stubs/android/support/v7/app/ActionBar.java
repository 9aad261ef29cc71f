package android.support.v7.app;

/**
 * Stand-in for the support library's android.support.v7.app.ActionBar, under the obfuscated member
 * names the code calls; each hands on to the framework android.app.ActionBar it wraps.
 */
public class ActionBar {
  private final android.app.ActionBar actionBar;

  ActionBar(android.app.ActionBar actionBar) {
    this.actionBar = actionBar;
  }

  /** show() */
  public void a() {
    actionBar.show();
  }

  /** A no-argument call that changes nothing: reads the display options. */
  public int b() {
    return actionBar.getDisplayOptions();
  }

  /** setDisplayShowCustomEnabled(boolean) */
  public void c(boolean showCustom) {
    actionBar.setDisplayShowCustomEnabled(showCustom);
  }

  /** setDisplayHomeAsUpEnabled(boolean) */
  public void a(boolean showHomeAsUp) {
    actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
  }

  /** setHomeButtonEnabled(boolean) */
  public void b(boolean enabled) {
    actionBar.setHomeButtonEnabled(enabled);
  }

  /** setTitle(@StringRes int) */
  public void a(int resId) {
    actionBar.setTitle(resId);
  }
}
