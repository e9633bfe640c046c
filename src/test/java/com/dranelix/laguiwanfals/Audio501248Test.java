package com.dranelix.laguiwanfals;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
