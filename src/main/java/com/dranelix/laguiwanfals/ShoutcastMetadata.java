package com.dranelix.laguiwanfals;

/** SKELETON: to be written. */
public class ShoutcastMetadata {
  public int serverStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
  public static ShoutcastMetadata empty() { return new ShoutcastMetadata(); }
  public String getSongTitle() { return ""; }
}
