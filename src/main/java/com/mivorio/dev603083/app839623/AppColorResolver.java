package com.mivorio.dev603083.app839623;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * One-time lookups of the app's (or a screen's) label: the label string id, then its text.
 */
public class AppColorResolver {

  /** Label string id of the app. */
  public static int resolve(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /** Text of a label id from {@link #resolve(Context)} or {@link #resolveContentId}. */
  public static String resolve(Context context, int labelId) {
    return context.getString(labelId);
  }

  /** Label string id of the screen with that class name (the app's label when the screen has none). */
  public static int resolveContentId(Context context, String className) {
    try {
      ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
      return info.labelRes != 0 ? info.labelRes : resolve(context);
    } catch (PackageManager.NameNotFoundException e) {
      return resolve(context);
    }
  }
}
