package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the support library's ViewCompat; `c(View)` is
 * postInvalidateOnAnimation(View), handed on to the framework View.
 */
public class ViewCompat {

  public static void c(View view) {
    view.postInvalidateOnAnimation();
  }
}
