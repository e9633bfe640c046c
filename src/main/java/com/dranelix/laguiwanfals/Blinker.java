/*
 * Repeats a runnable every 500 ms on the main looper: task calls it, then reposts itself while
 * running is true; stop() drops pending posts and clears running.
 */
package com.dranelix.laguiwanfals;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval milliseconds on the main thread while running is set. The owner
 * starts it by posting task and setting running, and stop() ends it.
 */
public class Blinker {
  final Handler handler = new Handler(Looper.getMainLooper());
  final long interval = 500L;
  boolean running;
  final Runnable task;

  public Blinker(final Runnable runnable) {
    task = new Runnable() {
      @Override
      public void run() {
        runnable.run();
        // Checked after the call, so a runnable that calls stop() ends the repeats.
        if (running) {
          handler.postDelayed(this, interval);
        }
      }
    };
  }

  public void stop() {
    handler.removeCallbacks(task);
    running = false;
  }
}
