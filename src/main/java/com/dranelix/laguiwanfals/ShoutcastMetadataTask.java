package com.dranelix.laguiwanfals;

/** SKELETON: to be written. */
public class ShoutcastMetadataTask extends TrackInfoTask<String, Void> {
  public interface Listener { void onMetadataReady(ShoutcastMetadata metadata); }
  public ShoutcastMetadataTask(Listener listener) {}
  @Override protected Void doInBackground(String... uris) { return null; }
}
