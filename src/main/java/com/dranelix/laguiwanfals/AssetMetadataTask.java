/*
 * Runs as a TrackInfoTask: doInBackground reads four tags from the descriptor handed to execute,
 * and onPostExecute passes them, in order, to the listener's onMetadataReady.
 */
package com.dranelix.laguiwanfals;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset from the descriptor the screen opened for it, and closes that
 * descriptor. An asset the retriever cannot read reports no tags, so the screen still shows the
 * playlist's title.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
  private final TrackInfoTask.Listener listener;

  public AssetMetadataTask(TrackInfoTask.Listener listener) {
    this.listener = listener;
  }

  @Override
  protected String[] doInBackground(AssetFileDescriptor... fds) {
    AssetFileDescriptor fd = fds[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // Four nulls, so onPostExecute can still index 0 to 3 and the listener gets null for every
      // tag.
      return new String[4];
    } finally {
      // Runs on success and failure alike, so the retriever is released and the descriptor closed
      // whenever doInBackground returns.
      release(retriever);
      try {
        fd.close();
      } catch (IOException e) {
        // Nothing more is read from it.
      }
    }
  }

  @Override
  protected void onPostExecute(String[] tags) {
    if (listener != null) {
      listener.onMetadataReady(tags[0], tags[1], tags[2], tags[3]);
    }
  }
}
