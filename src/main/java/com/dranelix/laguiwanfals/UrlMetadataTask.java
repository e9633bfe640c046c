/*
 * doInBackground points a retriever at the address, reads the four tags and always releases the
 * retriever. onPostExecute spreads the tags over the listener's four arguments.
 */
package com.dranelix.laguiwanfals;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file on the web from its address. A file the retriever cannot reach or
 * read reports no tags, so the screen still shows the playlist's title.
 */
public class UrlMetadataTask extends TrackInfoTask<String, String[]> {
  private final TrackInfoTask.Listener listener;

  public UrlMetadataTask(TrackInfoTask.Listener listener) {
    this.listener = listener;
  }

  @Override
  protected String[] doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The form with headers is the one that accepts a network address.
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // Four nulls, so onPostExecute can still read indexes 0 to 3.
      return new String[4];
    } finally {
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(String[] tags) {
    if (listener != null) {
      // A null listener simply drops the result.
      listener.onMetadataReady(tags[0], tags[1], tags[2], tags[3]);
    }
  }
}
