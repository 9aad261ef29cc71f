package com.mivorio.dev603083.app839623;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique while the process runs.
 */
public class RequestCodes {

  private static final AtomicInteger lastCode = new AtomicInteger();

  public static int nextCode() {
    return lastCode.incrementAndGet();
  }
}
