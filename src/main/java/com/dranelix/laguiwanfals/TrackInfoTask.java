/*
 * Subclasses supply doInBackground and onPostExecute. The static helpers let the metadata readers
 * share tag reading and retriever cleanup.
 */
package com.dranelix.laguiwanfals;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of what the track-info dialog shows about a track. The screen keeps the
 * running fetch in one field so that it can cancel it; a cancelled fetch reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

  /**
   * Receives a file's tags on the main thread. A tag the file does not have is null.
   */
  public interface Listener {
    void onMetadataReady(String title, String artist, String album, String year);
  }

  /**
   * Reads title, artist, album and year, in that order, from a retriever whose source is set.
   */
  static String[] readTags(MediaMetadataRetriever retriever) {
    // The order matches Listener's parameters. extractMetadata gives null for a tag the file
    // lacks.
    return new String[] {
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
    };
  }

  /**
   * Swallowing the exception here keeps a release in a finally block from replacing the result
   * being returned.
   */
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException e) {
      // The retriever's native side is freed even when release reports a failure.
    }
  }
}
