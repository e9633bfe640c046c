/*
 * doInBackground fetches the status page on the task's worker thread and reads its whole body into
 * memory. It hands the text to parse, which fills a new ShoutcastMetadata or returns the shared
 * empty one. onPostExecute then passes the result, never null, to the listener on the main thread.
 */
package com.dranelix.laguiwanfals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's Shoutcast status page, /7.html on the stream's
 * host and port. The page's body is one line: current listeners, server status, peak listeners,
 * maximum listeners, unique listeners, bitrate and the song title, separated by commas. A fetch
 * or page that fails reports ShoutcastMetadata.empty().
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {

  /**
   * Receives the stream's status on the main thread.
   */
  public interface Listener {
    void onMetadataReady(ShoutcastMetadata metadata);
  }

  // AsyncTasks run one at a time, so a server that does not answer must not hold the others.
  private static final int TIMEOUT_MILLIS = 10000;

  private final Listener listener;

  public ShoutcastMetadataTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected ShoutcastMetadata doInBackground(String... uris) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      // The server sends the status page rather than the stream only to a browser.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      InputStream in = connection.getInputStream();
      try {
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
          page.write(buffer, 0, n);
        }
      } finally {
        in.close();
      }
      // The bytes are decoded only once the whole page is in, so a character split across two
      // reads stays whole.
      return parse(page.toString("UTF-8"));
    } catch (IOException e) {
      // Timeouts and HTTP errors arrive as IOExceptions and end as the empty status.
      return ShoutcastMetadata.empty();
    } finally {
      if (connection != null) {
        // Runs whether the fetch succeeded or not, once a connection object exists.
        connection.disconnect();
      }
    }
  }

  private static ShoutcastMetadata parse(String page) {
    String lowerCase = page.toLowerCase(Locale.US);
    // The tags are searched for in the lower-cased copy, so <BODY> matches too. The fields
    // themselves are cut from the original page.
    int start = lowerCase.indexOf("<body>");
    int end = lowerCase.indexOf("</body>", start);
    if (start < 0 || end < 0) {
      return ShoutcastMetadata.empty();
    }
    // The song title may itself hold commas, so it is the rest of the line after the sixth.
    String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
    // A body of "3,1,10,50,7,128,Artist - Song, Live" gives six numbers and the title "Artist -
    // Song, Live". With fewer than seven parts there is no title field, and the page counts as no
    // status.
    if (values.length < 7) {
      return ShoutcastMetadata.empty();
    }
    ShoutcastMetadata metadata = new ShoutcastMetadata();
    try {
      metadata.currentListeners = Integer.parseInt(values[0].trim());
      metadata.serverStatus = Integer.parseInt(values[1].trim());
      metadata.peakListeners = Integer.parseInt(values[2].trim());
      metadata.maxListeners = Integer.parseInt(values[3].trim());
      metadata.uniqueListeners = Integer.parseInt(values[4].trim());
      metadata.bitrate = Integer.parseInt(values[5].trim());
    } catch (NumberFormatException e) {
      return ShoutcastMetadata.empty();
    }
    metadata.songTitle = values[6].trim();
    return metadata;
  }

  @Override
  protected void onPostExecute(ShoutcastMetadata metadata) {
    if (listener != null) {
      listener.onMetadataReady(metadata);
    }
  }
}
