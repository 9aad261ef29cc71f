package com.mivorio.dev603083.app839623;

import android.app.Activity;

/**
 * Closes the "getting track info" dialog (id 3) when there is no item to look up.
 */
final class TrackInfoMissingRunnable implements Runnable {
  final Activity activity;

  TrackInfoMissingRunnable(Activity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
  }
}
