/*
 * A shared atomic counter gives each caller a distinct int, even across threads. The first call
 * returns 1001.
 */
package com.dranelix.laguiwanfals;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so no two share one.
 */
public final class RequestCodes {
  private static final AtomicInteger lastCode = new AtomicInteger(1000);

  private RequestCodes() {
  }

  public static int next() {
    return lastCode.incrementAndGet();
  }
}
