/*
 * Holds one cached track's mutable state; empty() gives a blank entry and copyFrom overwrites all
 * five fields at once, so one instance can take another's state in place.
 */
package com.dranelix.laguiwanfals;

/**
 * One entry of an AudioCacheMap: the state of a track's cached copy. fileName is the last part of
 * path, and downloaded tells that the file at path holds the whole track.
 */
public class CacheItem {
  public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

  public boolean downloaded;
  public String fileName = "";
  public String path = "";
  public int progress;
  public Status status = Status.NONE;

  /**
   * The entry of a key the cache does not hold.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }

  /**
   * Takes every field of the other entry and returns this one.
   */
  CacheItem copyFrom(CacheItem other) {
    downloaded = other.downloaded;
    fileName = other.fileName;
    path = other.path;
    progress = other.progress;
    status = other.status;
    // Returning this allows new CacheItem().copyFrom(other) to make a separate entry in one
    // expression.
    return this;
  }
}
