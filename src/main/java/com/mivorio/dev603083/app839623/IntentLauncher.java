package com.mivorio.dev603083.app839623;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity intent when run, e.g. after an interstitial. */
public class IntentLauncher implements Runnable {
  private final Activity activity;
  private final Intent intent;

  public IntentLauncher(Activity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public void run() {
    activity.startActivity(intent);
  }
}
