package com.dranelix.laguiwanfals;

/** SKELETON: to be written. */
public class UrlMetadataTask extends TrackInfoTask<String, Void> {
  public UrlMetadataTask(TrackInfoTask.Listener listener) {}
  @Override protected Void doInBackground(String... uris) { return null; }
}
