/*
 * Checks the broadcasts and the saved status of Audio501248_PlaylistManager as the screen starts,
 * restarts and refreshes, and when intents without the needed extras reach the manager. The
 * constructor registers a local receiver for five broadcast actions before any test runs. Each
 * broadcast is recorded in heard, in order of arrival, as the last word of its action plus its
 * STATUS extra. The tests then compare the whole list. status() reads the persisted status, and
 * restart() relaunches with heard emptied.
 */
package com.dranelix.laguiwanfals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Broadcast and action names are built from this prefix; the STATUS extra read at the receiver
   * has its own key.
   */
  private static final String PREFIX = "com.dranelix.laguiwanfals.Audio501248.PlaylistManager.";
  private static final String FILE = "Audio501248_playlist.json";
  private final Host host = new Host();
  /** The manager's broadcasts, each as its last word and the STATUS it carries. */
  private final List<String> heard = new ArrayList<>();

  /**
   * Registration is done in the constructor, which JUnit runs once for each test method, so every
   * test has its own receiver and list.
   */
  public PlaylistTest() {
    IntentFilter filter = new IntentFilter();
    // A filter holding CATEGORY_DEFAULT matches intents that carry that category as well as
    // intents that carry none.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
        "PLAYLIST_EXPANDED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String status = intent.getStringExtra("com.dranelix.laguiwanfals.PlaylistManager.extra.STATUS");
        // For example, "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is recorded as
        // "PLAYLIST_NOT_LOADED STALE"; a broadcast with no STATUS is recorded as its action word
        // alone.
        heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
      }
    }, filter);
  }

  private PlaylistStatus status() {
    return Audio501248_PlaylistManager.readStatus(host.app);
  }

  private void restart() {
    host.screen.pause().stop().destroy();
    host.run();
    // Cleared after the old screen is gone, so the assertions see only the relaunch's broadcasts.
    heard.clear();
    host.launch();
  }

  @Test
  public void firstStartExpandsTheArraysAndSavesThePlaylist() {
    host.launch();

    // With no file yet, loading reports NOT_FOUND, the resource arrays are expanded, and the
    // result is saved.
    assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    assertEquals(PlaylistStatus.SAVED, status());
    assertTrue(new File(host.app.getFilesDir(), FILE).exists());
    assertEquals(3, host.list().getAdapter().getItemCount());
  }

  @Test
  public void aSecondStartWithinADayLoadsTheSavedFile() {
    host.launch();
    restart();

    // The file written by the first start is loaded, and the loaded playlist is saved again.
    assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
    assertEquals("River Song", host.rowTitle(1));
  }

  @Test
  public void aFileOlderThanADayIsStaleAndExpandedAgain() throws Exception {
    host.launch();
    host.screen.pause().stop().destroy();
    host.run();
    File file = new File(host.app.getFilesDir(), FILE);
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    // 2 × 86400000 ms puts the timestamp two days back, past the one-day limit, so the next start
    // reports STALE.
    json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
    Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    heard.clear();
    host.launch();

    assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    assertEquals(3, host.list().getAdapter().getItemCount());
  }

  @Test
  public void refreshShowsProgressUntilTheExpansionArrives() {
    Audio501248 screen = host.launch();
    heard.clear();
    Toolbar toolbar = screen.findViewById(R.id.toolbar);

    shadowOf(screen).clickMenuItem(R.id.refresh);
    // Checked before host.run(), while the expansion is still pending, so the expanded action view
    // is the progress shown.
    assertTrue(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
    host.run();

    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
  }

  @Test
  public void managerErrorsAndCancelling() {
    Intent load = Audio501248_PlaylistManager.createLoadIntent(host.app, null);
    // A load intent with a null file name yields ERROR_LOADING.
    host.deliver(load);
    assertEquals(List.of("ERROR ERROR_LOADING"), heard);

    // EXPAND and SAVE intents carry no extras here; each delivery adds one entry, which is why the
    // indices run 1 and 2.
    host.deliver(new Intent(PREFIX + "action.EXPAND", null, host.app, Audio501248_PlaylistManager.class));
    assertEquals("ERROR ERROR_EXPANDING", heard.get(1));

    host.deliver(new Intent(PREFIX + "action.SAVE", null, host.app, Audio501248_PlaylistManager.class));
    assertEquals("ERROR ERROR_SAVING", heard.get(2));

    // A CANCEL delivered first makes the next load report CANCELLED_LOADING, and the same status
    // is persisted.
    host.deliver(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio501248_PlaylistManager.class));
    host.deliver(Audio501248_PlaylistManager.createLoadIntent(host.app, FILE));
    assertEquals("ERROR CANCELLED_LOADING", heard.get(3));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
  }
}
