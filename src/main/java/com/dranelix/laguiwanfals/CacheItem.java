package com.dranelix.laguiwanfals;

/** SKELETON: to be written. */
public class CacheItem {
  public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }
  public boolean downloaded;
  public String fileName;
  public Status status = Status.NONE;
  public static CacheItem empty() { return new CacheItem(); }
}
