/*
 * Splits whole seconds into hours, minutes and seconds and pads the lower two. For example,
 * 3723000 ms gives 1:02:03, and any part of a second is dropped.
 */
package com.dranelix.laguiwanfals;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour up. 0 gives "0:00" and 83000
 * gives "1:23".
 */
public final class TimeFormatter {
  private TimeFormatter() {
  }

  public static String format(int ms) {
    int seconds = ms / 1000;
    int hours = seconds / 3600;
    // The % 60 keeps minutes below 60 once hours are shown separately.
    int minutes = (seconds / 60) % 60;
    seconds %= 60;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
