package com.dranelix.laguiwanfals;

/** SKELETON: to be written. */
public class AudioCacheMap {
  public interface DeleteListener { void onDelete(String key, String path, boolean deleted); }
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
  DeleteListener deleteListener;
  StatusListener statusListener;
  public AudioCacheMap(int capacity, DeleteListener deleteListener) { this.deleteListener = deleteListener; }
  public void mergeFrom(AudioCacheMap other) {}
  public boolean contains(String key) { return false; }
  public boolean isCached(String key) { return false; }
  public CacheItem getCacheItem(String key) { return CacheItem.empty(); }
  public CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
  public void setStatus(String key, CacheItem.Status status) {}
  public void setPersistent(String key, boolean persistent) {}
  public void setProgress(String key, int progress) {}
  public void setProgressStatus(String key, int progress, CacheItem.Status status) {}
  public String getPath(String key) { return ""; }
  public void setPath(String key, String path) {}
  public String getFileName(String key) { return ""; }
  public String getDirectory() { return ""; }
  public String createTempPath(String key) { return ""; }
}
