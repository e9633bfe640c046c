/*
 * Maps the string stored under PLAYBACK_MODE to a PlaybackMode constant. A stored string that
 * names no constant makes valueOf throw IllegalArgumentException.
 */
package com.dranelix.laguiwanfals;

import android.content.Context;

/**
 * Reads the stored playback mode, STREAM when none is stored.
 */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  public static PlaybackMode getPlaybackMode(Context context) {
    String mode = context.getSharedPreferences("com.dranelix.laguiwanfals.PodcastPreferences", Context.MODE_PRIVATE)
        .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
    return PlaybackMode.valueOf(mode);
  }
}
