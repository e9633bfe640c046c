/*
 * Checks the track info dialog opened from row 0's context menu for an asset, a web file and a
 * live stream. Tag values come from ShadowMediaMetadataRetriever entries registered for a
 * DataSource before launch. A stream's status comes from a page served by a local HttpServer.
 * launchWith saves a one-track playlist so that row 0 is the track under test. shown() turns each
 * dialog view into its text, or null when hidden, and trackInfoDialog requires the latest dialog
 * to be a showing support AlertDialog.
 */
package com.dranelix.laguiwanfals;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private static final String NL = System.lineSeparator();
  /**
   * Left null by tests that start no server; stopServer skips it then.
   */
  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void anAssetsTagsFillTheDialogAndEmptySectionsHide() throws Exception {
    Host host = new Host();
    // Robolectric keys a descriptor source by the descriptor object and the offset, and every
    // openFd gives a new descriptor over the one resource package, where the offset names the asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "resources.ap_@" + offset);
    AssetFileDescriptor afd = host.app.getAssets().openFd("audio/morning_bell.wav");
    // Built under the same transform as the screen's own openFd, so the metadata is keyed the way
    // the screen's retriever will look it up.
    DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    afd.close();
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell at Dawn");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    host.launch();

    host.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);

    Dialog info = trackInfoDialog();
    assertEquals("Bell at Dawn", shown(info, R.id.title_text));
    assertEquals("The Ringers", shown(info, R.id.artist_text));
    assertEquals("Tones", shown(info, R.id.album_text));
    // With no year tag, the text and its heading are both hidden.
    assertNull(shown(info, R.id.year_text));
    assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
    // An asset is not a stream, so the server section stays hidden.
    assertNull(shown(info, R.id.shoutcast_text));
    // The description comes from row 0's playlist entry.
    assertEquals("A short bell tone in A.", shown(info, R.id.description_text));
  }

  @Test
  public void aWebFileTheRetrieverCannotReadShowsThePlaylistTitle() throws Exception {
    String uri = "https://127.0.0.1/broken.mp3";
    // The retriever throws for this URI, so the dialog falls back to the playlist title and hides
    // the empty tag views.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());
    Host host = launchWith("WEB_FILE", uri, "");

    host.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);

    Dialog info = trackInfoDialog();
    assertEquals("Track", shown(info, R.id.title_text));
    assertNull(shown(info, R.id.artist_text));
    assertNull(shown(info, R.id.description_text));
  }

  @Test
  public void aLiveStreamShowsItsServerStatusAndSong() throws Exception {
    List<String> asked = new ArrayList<>();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Records each request's path and User-Agent header.
      asked.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
      // Reading the assertions below: 12 listeners, 40 peak, 100 maximum, 9 unique, 128 kbps, and
      // the second field 1 gives "Server is online". Everything after the sixth comma, "Artist -
      // Song, Live", stays one song title with its comma kept.
      byte[] page = ("<html><head></head><BODY>12,1,40,100,9,128,Artist - Song, Live</BODY></html>")
          .getBytes(UTF_8);
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
    Host host = launchWith("LIVE_STREAM", streamUri(), "Live radio");

    host.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);

    assertEquals(1, asked.size());
    // Exactly one request is made; it goes to /7.html instead of the stream's /stream path, with a
    // User-Agent starting with "Mozilla".
    assertTrue(asked.get(0), asked.get(0).startsWith("/7.html Mozilla"));
    Dialog info = trackInfoDialog();
    // The song is placed under the playlist title after two line separators.
    assertEquals("Track" + NL + NL + "Artist - Song, Live", shown(info, R.id.title_text));
    assertEquals("Server is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
        + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
    assertEquals("Live radio", shown(info, R.id.description_text));
  }

  @Test
  public void aStreamThatDoesNotAnswerShowsTheTitleAlone() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The server closes every exchange without a response, so no status is shown.
    server.createContext("/", exchange -> exchange.close());
    server.start();
    Host host = launchWith("LIVE_STREAM", streamUri(), "");

    host.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);

    Dialog info = trackInfoDialog();
    assertEquals("Track", shown(info, R.id.title_text));
    assertNull(shown(info, R.id.shoutcast_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
  }

  @Test
  public void aMissingAssetClosesTheProgress() throws Exception {
    Host host = launchWith("ASSET", "missing.wav", "");

    host.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);

    // Android's removeDialog dismisses the dialog and forgets it; Robolectric's only forgets it.
    assertNull(shadowOf(host.screen.get()).getDialogById(3));
    // Robolectric's removeDialog leaves the dialog showing, so the latest dialog is still the
    // progress and no info dialog followed.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
  }

  @Test
  public void cancellingTheProgressDropsAFetchThatIsUnderWay() throws Exception {
    CountDownLatch asked = new CountDownLatch(1);
    // asked signals that the server has the request; answer holds the reply back until the
    // progress is cancelled.
    CountDownLatch answer = new CountDownLatch(1);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      asked.countDown();
      try {
        // The wait is bounded so the server thread is released even when the test fails before
        // counting down.
        answer.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] page = "<body>1,1,1,1,1,64,Song</body>".getBytes(UTF_8);
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    server.start();
    Host host = launchWith("LIVE_STREAM", streamUri(), "");
    List<Runnable> queued = new ArrayList<>();
    // The async task is queued instead of run, so the test can start it on its own thread and let
    // it block inside the fetch.
    ShadowPausedAsyncTask.overrideExecutor(queued::add);
    host.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
    Dialog progress = ShadowDialog.getLatestDialog();
    Thread fetch = new Thread(queued.get(0));
    fetch.start();
    assertTrue(asked.await(10, TimeUnit.SECONDS));

    progress.cancel();
    // The cancel is processed on the main looper while the fetch is still waiting for its reply.
    host.run();
    answer.countDown();
    fetch.join();
    // Runs any work the finished fetch posted to the main looper before the dialog state is
    // checked.
    host.run();

    assertNull(shadowOf(host.screen.get()).getDialogById(3));
    // The latest dialog is still the cancelled progress, so the late reply opened no info dialog.
    assertEquals(progress, ShadowDialog.getLatestDialog());
  }

  /** Saves a fresh one-track playlist, which the screen loads instead of its resource arrays. */
  private static Host launchWith(String type, String uri, String description) throws Exception {
    Host host = new Host();
    Playlist playlist = new Playlist.PlaylistExpander("Audio501248/playlist_0", null)
        .addTracks(new String[] {uri}, new String[] {"Track"}, new String[] {description}, new String[] {type})
        .build();
    // Row 0 of the launched screen is this track.
    new Playlist.PlaylistLoader(playlist).save(host.app, "Audio501248_playlist.json");
    host.launch();
    return host;
  }

  private String streamUri() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
  }

  private static Dialog trackInfoDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The android.support.v7 AlertDialog is required, which tells the info dialog apart from the
    // ProgressDialog shown while loading.
    assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
    assertTrue(dialog.isShowing());
    return dialog;
  }

  /** The text of a view the dialog shows, or null when the view is hidden. */
  private static String shown(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // A view that is GONE or INVISIBLE yields null, which the tests use to assert that a section
    // is hidden.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }
}
