package com.mivorio.dev603083.app839623;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Turns the toolbar_theme attribute of the current theme into the tint of the episode controls.
 */
public class ThemeUtils {

  /** Resource id the theme attribute refers to, or 0 when the theme does not set it. */
  public static int resolveAttribute(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** colorPrimary of that theme (0 when it has none). */
  public static int getPrimaryColor(Context context, int themeRes) {
    TypedArray a = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.colorPrimary});
    int color = a.getColor(0, 0);
    a.recycle();
    return color;
  }

  /** Black on a light colour, white on a dark one. */
  public static int getContrastColor(int color) {
    int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    return brightness >= 128 ? Color.BLACK : Color.WHITE;
  }
}
