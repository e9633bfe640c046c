/*
 * Drives the launcher screen through Host. One test checks the first layout. The other checks that
 * a track chosen before rotation is still shown, and still playing, after it.
 */
package com.dranelix.laguiwanfals;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio501248Test {

  @Test
  public void screenOpensFromTheLauncherAndListsTheTracks() {
    Host host = new Host();
    Audio501248 screen = host.launch();

    assertEquals("Audio Playlist", screen.getSupportActionBar().getTitle().toString());
    assertEquals(3, host.list().getAdapter().getItemCount());
    assertEquals("Morning Bell", host.rowTitle(0));
    assertEquals("Night Walk", host.rowTitle(2));
    assertEquals("No track", host.text(R.id.track_title));
    assertEquals("0:00", host.text(R.id.time_current));
  }

  @Test
  public void rotationKeepsTheListAndTheStatus() {
    // Every source reports 2000 ms of audio and prepares without delay, so the player can start.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    Host host = new Host();
    host.launch();
    host.list().findViewHolderForAdapterPosition(1).itemView.performClick();
    host.run();

    // recreate rebuilds the activity the way a configuration change does.
    host.screen.recreate();
    host.run();

    assertEquals("River Song", host.text(R.id.track_title));
    assertEquals(View.VISIBLE, host.screen.get().findViewById(R.id.pause).getVisibility());
    assertEquals(3, host.list().getAdapter().getItemCount());
  }
}
