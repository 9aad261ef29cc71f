package com.mivorio.dev603083.app839623;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ad, and an interstitial runs
 * what it guards at once.
 */
public class AdLoader {
  /** Loads no ad into the content ad layout. */
  public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
  }

  /** Loads no ad into the content ad layout at the given position. */
  public static void loadContentAd(Activity activity, LinearLayout contentAdLayout, AdFormats.AdPosition position) {
  }

  /** Shows no interstitial and runs next at once. */
  public static void runAfterInterstitial(Activity activity, Runnable next) {
    next.run();
  }

  public static void onActivityRestart() {
  }

  public static void onActivityStop(Activity activity) {
  }
}
