/*
 * Tests the audio cache against a local HTTP server on a real port, with Host delivering each
 * service start the app makes. Downloads go in as DOWNLOAD intents to AudioCacheService, which
 * starts FileDownloader. Results are read back through the live service, the files on disk and the
 * intents Host delivered. Saved cache maps are written through AudioCacheSaver and read back
 * through LOAD_CACHE or the screen's launch, which covers merging, cleared flags and records kept
 * for other files. The last test exercises AudioCacheMap's eviction on its own.
 */
package com.dranelix.laguiwanfals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dranelix.laguiwanfals.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefix shared by every extra key the tests set.
   */
  private static final String X = "com.dranelix.laguiwanfals.extra.";
  private static final String PLAY = "com.dranelix.laguiwanfals.audio.action.PLAY";
  /**
   * The server's payload. setUp fills it with 7s, and the tests compare only its length and bytes,
   * never its sound.
   */
  private static final byte[] AUDIO = new byte[40000];

  /**
   * The /slow.mp3 handler opens this once half the file is out, so the test knows the download is
   * running.
   */
  private final CountDownLatch requested = new CountDownLatch(1);
  /**
   * The test opens this to let /slow.mp3 send its second half. tearDown opens it too, so the
   * server thread is never left waiting.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Set on the server's thread and read on the test's thread, hence volatile. It holds the Accept
   * header of the latest request.
   */
  private volatile String accept;
  private HttpServer server;
  private String base;
  private Host host;

  @Before
  public void setUp() throws IOException {
    Arrays.fill(AUDIO, (byte) 7);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 takes any free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::answer);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    host = new Host();
  }

  @After
  public void tearDown() {
    release.countDown();
    server.stop(0);
  }

  /**
   * /page.mp3 is a web page, /missing.mp3 is not found, /slow.mp3 sends half of the audio and
   * waits for the test before the rest; any other path is the audio.
   */
  private void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    accept = exchange.getRequestHeaders().getFirst("Accept");
    boolean page = path.equals("/page.mp3");
    if (path.equals("/missing.mp3")) {
      // A length of -1 sends the 404 with no body.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
    // The page answer also carries the full 40000 bytes; only its Content-Type sets it apart from
    // audio.
    exchange.sendResponseHeaders(200, AUDIO.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (path.equals("/slow.mp3")) {
        out.write(AUDIO, 0, AUDIO.length / 2);
        out.flush();
        requested.countDown();
        // Waits at most 10 seconds, so a test that never releases cannot hold the server forever.
        release.await(10, TimeUnit.SECONDS);
        out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
      } else {
        out.write(AUDIO);
      }
    } catch (IOException | InterruptedException e) {
      // the downloader went away
    }
  }

  /**
   * The one AudioCacheService that Host created, which the screen also binds to.
   */
  private AudioCacheService cache() {
    return host.service(AudioCacheService.class).get();
  }

  private Intent cacheAction(String action) {
    return new Intent("com.dranelix.laguiwanfals.AudioCache.action." + action, null, host.app,
        AudioCacheService.class);
  }

  private PendingIntent play() {
    return PendingIntent.getService(host.app, 1, new Intent(PLAY, null, host.app, AudioService.class),
        PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * run() then delivers the FileDownloader start that the cache makes, and anything that follows
   * from it.
   */
  private void download(String uri, boolean autoplay) {
    host.deliver(cacheAction("DOWNLOAD").putExtra(X + "FROM_URI", uri)
        .putExtra(X + "AUTOPLAY", autoplay).putExtra(X + "AUTOPLAY_INTENT", play()));
    host.run();
  }

  /**
   * Writes a cache map file in the app's files through the saver.
   */
  private void saveCacheFile(String fileName, AudioCacheMap map) {
    // The map is parked under the file name only long enough for AudioCacheSaver to write it.
    // Clearing it afterwards forces later reads to come from the file.
    AudioCacheService.putCacheMap(fileName, map);
    host.deliver(new Intent(host.app, AudioCacheSaver.class).putExtra(X + "FILENAME", fileName));
    AudioCacheService.putCacheMap(fileName, null);
  }

  private static AudioCacheMap entry(String key, String path, boolean downloaded, Status status) {
    // Uses the service's own capacity, so these maps match the ones the app builds.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.capacity(), null);
    map.setPath(key, path);
    map.setPersistent(key, downloaded);
    map.setStatus(key, status);
    return map;
  }

  @Test
  public void downloadStoresTheFileAndSendsTheAutoplayIntent() throws IOException {
    String uri = base + "/song.mp3";
    download(uri, true);

    CacheItem item = cache().getItem(uri);
    assertEquals(Status.DOWNLOADED, item.status);
    assertTrue(item.downloaded);
    // The stored file sits directly in the cache directory and holds exactly the served bytes.
    File file = new File(cache().getFilePath(uri));
    assertEquals(new File(cache().getCacheDirectory()), file.getParentFile());
    assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    assertEquals("audio/*", accept);
    assertNotNull(host.lastDelivered(PLAY));
    // The service left the foreground once the download was done.
    assertTrue(shadowOf(cache()).isForegroundStopped());

    // A stored file is not fetched again, and the service does not go back to the foreground.
    download(uri, false);
    assertEquals(Status.READY, cache().getItem(uri).status);
    assertEquals(file.getPath(), cache().getFilePath(uri));
    assertTrue(shadowOf(cache()).isForegroundStopped());
  }

  @Test
  public void aWebPageOrAFailedAnswerIsNotKept() {
    // A 200 answer with an HTML type and a 404 must both end as ERROR, with no file and no stored
    // flag.
    for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
      String uri = base + path;
      download(uri, true);
      assertEquals(path, Status.ERROR, cache().getItem(uri).status);
      assertFalse(path, cache().isStored(uri));
      assertFalse(path, new File(cache().getFilePath(uri)).exists());
    }
    // Neither failure sends the autoplay intent.
    assertNull(host.lastDelivered(PLAY));
  }

  @Test
  public void cancelStopsARunningDownload() throws InterruptedException {
    String uri = base + "/slow.mp3";
    // Delivered without run(), so the FileDownloader start stays queued for the test to start by
    // hand.
    host.deliver(cacheAction("DOWNLOAD").putExtra(X + "FROM_URI", uri));
    // The downloader starts its worker; the server holds back half of the file meanwhile.
    ServiceController<FileDownloader> downloader = host.service(FileDownloader.class);
    downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 100);
    // Returns once the server has sent the first half, so the download is under way.
    assertTrue(requested.await(10, TimeUnit.SECONDS));
    // Idling the main looper lets the status change reach the cache.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Status.DOWNLOADING, cache().getItem(uri).status);
    // The cancel as the screen's context menu sends it, then the rest of the file.
    downloader.withIntent(new Intent("com.dranelix.laguiwanfals.FileDownloader.action.CANCEL", null,
        host.app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
        .putExtra(X + "TIMESTAMP", System.currentTimeMillis())
        .putExtra(X + "AUDIO_CACHE_FILENAME", cache().currentFile)).startCommand(0, 101);
    // Lets the server send the rest of the file. The test still expects the cancel to prevail.
    release.countDown();
    // Runs the downloader's queued work to its end before the main looper delivers the resulting
    // status.
    shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
    shadowOf(Looper.getMainLooper()).idle();

    // The cancelled download leaves no file behind.
    assertEquals(Status.CANCELLED, cache().getItem(uri).status);
    assertFalse(new File(cache().getFilePath(uri)).exists());
  }

  @Test
  public void deleteRemovesTheCachedFile() {
    String uri = base + "/song.mp3";
    download(uri, false);
    File file = new File(cache().getFilePath(uri));
    assertTrue(file.exists());

    // DELETE removes the file and clears the stored flag but keeps the entry, now READY.
    host.deliver(cacheAction("DELETE").putExtra(X + "FROM_URI", uri));
    host.run();
    assertFalse(file.exists());
    assertFalse(cache().isStored(uri));
    assertEquals(Status.READY, cache().getItem(uri).status);
  }

  @Test
  public void aSavedCacheIsLoadedAgainInANewProcess() {
    String uri = base + "/song.mp3";
    download(uri, false);
    String path = cache().getFilePath(uri);
    // SAVE_CACHE writes the live map into the app's files under the given name.
    host.deliver(cacheAction("SAVE_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"));
    host.run();
    assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

    // A new Host clears the shared maps and the broadcast manager. What follows sees only what was
    // saved to disk, as a new process would.
    host = new Host();
    // LOAD_CACHE is delivered before the screen starts, so the entry is in place when the screen
    // reads it.
    host.deliver(cacheAction("LOAD_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"));
    host.launch();
    assertTrue(cache().isStored(uri));
    assertEquals(path, cache().getFilePath(uri));
    assertEquals(Status.DOWNLOADED, cache().getItem(uri).status);
  }

  @Test
  public void loadingAnotherCacheFileMakesItCurrentAndCanBeAskedAgain() {
    saveCacheFile("other.dat", entry("a", "/a.mp3", true, Status.DOWNLOADED));
    host.deliver(cacheAction("LOAD_CACHE").putExtra(X + "FILENAME", "other.dat"));
    host.run();
    assertEquals("other.dat", cache().currentFile);
    assertTrue(cache().isStored("a"));

    // Asking for the same file again must start AudioCacheLoader again rather than be answered
    // from memory. Delivering without run() leaves that start queued so the test can inspect it.
    host.deliver(cacheAction("LOAD_CACHE").putExtra(X + "FILENAME", "other.dat"));
    assertEquals(AudioCacheLoader.class.getName(),
        shadowOf(host.app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void theScreensBindMergesItsOwnCacheFileUnderTheLiveEntries() throws IOException {
    // a1.mp3 is known only to the screen's own cache file. a2.mp3 is in both files: DOWNLOADED in
    // the shared one and ERROR in the screen's.
    File dir = new File(cache().getCacheDirectory());
    dir.mkdirs();
    File kept = new File(dir, "a1.mp3");
    File both = new File(dir, "a2.mp3");
    Files.write(kept.toPath(), AUDIO);
    Files.write(both.toPath(), AUDIO);
    saveCacheFile("audio_cache.dat", entry("b", both.getPath(), true, Status.DOWNLOADED));
    AudioCacheMap own = entry("a", kept.getPath(), true, Status.DOWNLOADED);
    own.setStatus("b", Status.ERROR);
    saveCacheFile("Audio501248_cache.dat", own);

    // On launch, the screen's own entries are merged in beneath the live ones. Entry a is adopted,
    // b keeps DOWNLOADED, and the screen's file is deleted and marked not found.
    host.launch();
    assertTrue(cache().isStored("a"));
    assertEquals(kept.getPath(), cache().getFilePath("a"));
    assertTrue(cache().isStored("b"));
    assertEquals(Status.DOWNLOADED, cache().getItem("b").status);
    assertFalse(host.app.getFileStreamPath("Audio501248_cache.dat").exists());
    assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio501248_cache.dat"));
  }

  @Test
  public void aColdStartClearsTheFlagOfAFileThatIsGone() throws IOException {
    String kept = base + "/song.mp3";
    String gone = base + "/gone.mp3";
    // Only a1.mp3 is written. a2.mp3, the file of gone, never exists, even though the saved map
    // calls it downloaded.
    File dir = new File(cache().getCacheDirectory());
    dir.mkdirs();
    File keptFile = new File(dir, "a1.mp3");
    Files.write(keptFile.toPath(), AUDIO);
    AudioCacheMap saved = entry(kept, keptFile.getPath(), true, Status.DOWNLOADED);
    saved.setPath(gone, new File(dir, "a2.mp3").getPath());
    saved.setPersistent(gone, true);
    saved.setStatus(gone, Status.DOWNLOADED);
    saveCacheFile("audio_cache.dat", saved);
    // The screen's saved playlist lists both tracks as WEB_FILE.
    Playlist playlist = new Playlist.PlaylistExpander("Audio501248/playlist_0", "Web")
        .addTracks(new String[] {kept, gone}, new String[] {"Song", "Gone"}, new String[] {"", ""},
            new String[] {"WEB_FILE", "WEB_FILE"}).build();
    new Playlist.PlaylistLoader(playlist).save(host.app, "Audio501248_playlist.json");

    host.launch();
    // After launch, the missing file's downloaded flag is cleared and the present file's flag is
    // kept.
    assertFalse(cache().getItem(gone).downloaded);
    assertTrue(cache().getItem(kept).downloaded);
  }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedThere() {
    String uri = base + "/song.mp3";
    File file = new File(cache().getCacheDirectory(), "a1.mp3");
    file.getParentFile().mkdirs();
    // A download that Audio501248_cache.dat enqueued while it was the current file.
    host.deliver(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
        .putExtra(X + "TO_PATH", file.getPath()).putExtra(X + "TIMESTAMP", 1L)
        .putExtra(X + "AUDIO_CACHE_FILENAME", "Audio501248_cache.dat")
        .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play()));
    host.run();
    // The current cache map gets no entry for a download recorded under another file, yet autoplay
    // still fires.
    assertFalse(cache().hasItem(uri));
    assertNotNull(host.lastDelivered(PLAY));

    // Loading the screen's cache file shows the download recorded there, with its path and
    // DOWNLOADED status.
    host.deliver(new Intent(host.app, AudioCacheLoader.class)
        .putExtra(X + "FILENAME", "Audio501248_cache.dat"));
    AudioCacheMap other = AudioCacheService.getCacheMap("Audio501248_cache.dat");
    assertTrue(other.isCached(uri));
    assertEquals(file.getPath(), other.getPath(uri));
    assertEquals(Status.DOWNLOADED, other.getStatus(uri));
  }

  @Test
  public void aFullMapDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws IOException {
    List<String> reports = new ArrayList<>();
    // Capacity 2. The listener records each dropped key together with whether its file was
    // deleted.
    AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> reports.add(key + " " + deleted));
    File dir = Files.createTempDirectory("cache").toFile();
    File a = new File(dir, "a");
    File b = new File(dir, "b");
    assertTrue(a.createNewFile() && b.createNewFile());
    map.setPath("a", a.getPath());
    map.setPath("b", b.getPath());
    // Reading a makes it the most recently used. The order goes from a, b to b, a, so adding c
    // drops b rather than a.
    map.getStatus("a");
    map.setPath("c", new File(dir, "c").getPath());

    // Exactly one drop, b, and its file was deleted.
    assertEquals(Arrays.asList("b true"), reports);
    assertFalse(b.exists());
    assertFalse(map.contains("b"));
    assertTrue(a.exists() && map.contains("a"));
  }
}
