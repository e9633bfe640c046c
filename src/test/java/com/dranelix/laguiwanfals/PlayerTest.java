/*
 * Drives the Audio501248 screen and its AudioService under Robolectric, with every track set to
 * last 2000 ms by setUp. The helpers tap, click and menu perform one user action and then call
 * host.run(), so each assertion sees the results of that action. endTrack advances the main
 * looper's clock past that length, so the service's end-of-track handling decides what plays next.
 * playing() reduces the player to one string: the current title while playing, otherwise the
 * state's name. That lets a single assertEquals cover both cases. The rows used are 0 Morning
 * Bell, 1 River Song and 2 Night Walk.
 */
package com.dranelix.laguiwanfals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  /**
   * JUnit makes a new test instance for each test method, so every test starts with its own Host.
   */
  private final Host host = new Host();
  /**
   * Reassigned after each relaunch, because the helpers read this field and the old activity is
   * destroyed by then.
   */
  private Audio501248 screen;

  @Before
  public void setUp() {
    // Each track plays for two seconds, as a device's codec would report.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    screen = host.launch();
  }

  private void tap(int row) {
    // findViewHolderForAdapterPosition gives null for a row that is not bound; all three rows are
    // on screen here.
    host.list().findViewHolderForAdapterPosition(row).itemView.performClick();
    host.run();
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    host.run();
  }

  private void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    host.run();
  }

  private void endTrack() {
    // 2100 ms is 100 ms past the 2000 ms length set in setUp, so the shadow player reaches
    // completion.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    host.run();
  }

  private AudioService player() {
    return host.service(AudioService.class).get();
  }

  private String playing() {
    // For example, after the last track ends with repeat off, this returns "Stopped" rather than a
    // title.
    return player().isPlaying() ? player().getCurrentItem().title : player().getState().name();
  }

  @Test
  public void tappingARowPlaysThatTrack() {
    tap(1);

    assertEquals("River Song", playing());
    assertEquals("River Song", host.text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    // The bar's maximum equals the 2000 ms duration from setUp, so progress counts milliseconds.
    assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
  }

  @Test
  public void transportMovesPausesResumesAndStops() {
    tap(0);
    click(R.id.next);
    assertEquals("River Song", playing());
    // From Morning Bell, the first prev goes back to row 0 and the second wraps to the last row,
    // Night Walk.
    click(R.id.prev);
    click(R.id.prev);
    assertEquals("Night Walk", playing());

    click(R.id.pause);
    assertEquals(AudioService.State.Paused, player().getState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    // The paused time blinks.
    View time = screen.findViewById(R.id.time_current);
    int before = time.getVisibility();
    // Only a change of visibility is checked, not its direction, so the blink phase at the moment
    // of pausing does not matter.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(before != time.getVisibility());

    click(R.id.play);
    assertEquals("Night Walk", playing());
    assertEquals(View.VISIBLE, time.getVisibility());

    menu(R.id.stop);
    assertEquals(AudioService.State.Stopped, player().getState());
    assertEquals("No track", host.text(R.id.track_title));
    assertEquals("0:00", host.text(R.id.time_current));
  }

  @Test
  public void seekingWithTheBarMovesThePlayer() {
    tap(1);
    SeekBar bar = screen.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, as a drag would call it, seeking to 1000
    // ms.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
    host.run();

    // The window 1000 to 1099 ms lets the position move a little past the target before it is
    // read.
    assertTrue(player().getCurrentPosition() >= 1000 && player().getCurrentPosition() < 1100);
    // 1000 ms shows as "0:01".
    assertEquals("0:01", host.text(R.id.time_current));
  }

  @Test
  public void repeatModesDecideWhatPlaysAfterATrackEnds() {
    // Row 2 is the last track, so with repeat off its end stops playback.
    tap(2);
    endTrack();
    assertEquals("Stopped", playing());

    // The first press of the indicator switches to repeating the current track.
    click(R.id.indicator_repeat);
    assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
    tap(2);
    endTrack();
    assertEquals("Night Walk", playing());

    // A second press moves on to ALL_TRACKS, so the end of Night Walk wraps round to row 0,
    // Morning Bell.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    endTrack();
    assertEquals("Morning Bell", playing());
  }

  @Test
  public void repeatAndShuffleAreKeptAcrossARestart() {
    menu(R.id.repeat_mode_all);
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    // The screen is destroyed before the relaunch, so the modes must come back from what was
    // stored.
    host.screen.pause().stop().destroy();

    screen = host.launch();
    tap(0);
    Playlist playlist = player().getPlaylist();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    // The shuffled order goes on from the tapped track and round again at its end.
    int position = playlist.playOrder.indexOf(0);
    for (int step = 1; step <= 3; step++) {
      endTrack();
      // With three tracks the index wraps. For example, if track 0 sits at position 2, the steps
      // expect playOrder entries 0, 1 and 2, and the third step lands on track 0 again.
      assertEquals(playlist.playOrder.get((position + step) % 3).intValue(), playlist.getCurrentIndex());
      assertTrue(player().isPlaying());
    }
    Toolbar toolbar = screen.findViewById(R.id.toolbar);
    // Called directly so the toolbar menu's check marks are set from the restored mode before they
    // are read.
    screen.onPrepareOptionsMenu(toolbar.getMenu());
    assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void aRefreshDuringPlayKeepsThePlayingTrackCurrent() {
    tap(1);
    menu(R.id.refresh);

    assertEquals("River Song", playing());
    // The row_state view on row 1 marks the playing row after the list is rebuilt.
    assertEquals(View.VISIBLE, host.list().findViewHolderForAdapterPosition(1).itemView
        .findViewById(R.id.row_state).getVisibility());
    // The next track after River Song is still Night Walk, so the service's place survives the
    // refresh.
    endTrack();
    assertEquals("Night Walk", playing());
  }

  @Test
  public void shuffleStaysShuffledAfterARefreshAndAStartWithoutASavedPlaylist() {
    click(R.id.indicator_shuffle);
    Set<List<Integer>> refreshed = new HashSet<>();
    Set<List<Integer>> rebuilt = new HashSet<>();
    for (int i = 0; i < 8; i++) {
      menu(R.id.refresh);
      refreshed.add(orderAfterNext());
      host.screen.pause().stop().destroy();
      host.run();
      // Removing the saved playlist makes the relaunch build its list again instead of loading
      // one.
      host.app.deleteFile("Audio501248_playlist.json");
      screen = host.launch();
      rebuilt.add(orderAfterNext());
    }
    List<Integer> sequential = Arrays.asList(0, 1, 2);
    // A single shuffle of three tracks can come out as 0, 1, 2, since that is one of the six
    // orders. The assertion therefore fails only if all eight collected orders are that one.
    assertNotEquals(Collections.singleton(sequential), refreshed);
    assertNotEquals(Collections.singleton(sequential), rebuilt);
  }

  /**
   * Plays the first track and then the next one, which the service's play order chooses.
   */
  private List<Integer> orderAfterNext() {
    tap(0);
    click(R.id.next);
    Playlist playlist = player().getPlaylist();
    List<Integer> order = playlist.playOrder;
    assertEquals(order.get((order.indexOf(0) + 1) % 3).intValue(), playlist.getCurrentIndex());
    // A copy, so the set keeps this order as it was when it was read.
    return new ArrayList<>(order);
  }

  @Test
  public void shareSendsTheNowPlayingText() {
    tap(1);
    menu(R.id.share);

    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals("Listening to River Song", sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void anUnknownTrackEndsInAnErrorShownAsTheTitle() throws Exception {
    // The four arrays give each track's source, title, description and type; this one-track
    // playlist names an asset that is not packaged.
    Playlist playlist = new Playlist.PlaylistExpander("Audio501248/playlist_0", null)
        .addTracks(new String[] {"missing.wav"}, new String[] {"Lost Tune"}, new String[] {""},
            new String[] {"ASSET"})
        .build();
    host.screen.pause().stop().destroy();
    host.run();
    // The saved file is written while no screen runs, and the relaunch loads it in place of the
    // resource arrays.
    new Playlist.PlaylistLoader(playlist).save(host.app, "Audio501248_playlist.json");
    screen = host.launch();

    tap(0);

    assertEquals("Stopped", playing());
    // On failure the player is left stopped and the title area shows the error text with the
    // track's title.
    assertEquals("Unable to play Lost Tune", host.text(R.id.track_title));
  }
}
