package com.mivorio.dev603083.app839623;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick Runnable on the main thread every 500 ms between start() and stop(); the players
 * use it to blink the elapsed time. Starting a running ticker or stopping a stopped one does
 * nothing.
 */
public class BlinkHandler {
  private static final long PERIOD_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, PERIOD_MS);
    }
  };

  public BlinkHandler(Runnable tick) {
    this.tick = tick;
  }

  public void start() {
    if (!running) {
      running = true;
      handler.postDelayed(loop, PERIOD_MS);
    }
  }

  public void stop() {
    if (running) {
      running = false;
      handler.removeCallbacks(loop);
    }
  }
}
