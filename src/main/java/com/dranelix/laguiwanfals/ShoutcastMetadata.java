/*
 * A plain holder that ShoutcastMetadataTask's parser fills field by field. A fresh instance starts
 * with zeros and an empty title.
 */
package com.dranelix.laguiwanfals;

/**
 * What a Shoutcast server's status page says about its stream. empty() is the one instance that
 * stands for no status, and the screen tells it apart by identity.
 */
public class ShoutcastMetadata {
  private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

  /** Nonzero while the server has a source, that is while the stream is on the air. */
  public int serverStatus;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  /** In kbps. */
  public int bitrate;
  /**
   * Package-private, so only code in this package sets it. It starts as "" and the parser stores a
   * trimmed string.
   */
  String songTitle = "";

  public static ShoutcastMetadata empty() {
    return EMPTY;
  }

  public String getSongTitle() {
    return songTitle;
  }
}
