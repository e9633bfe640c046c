package com.dranelix.laguiwanfals;

/** SKELETON: to be written. */
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.Status status);
}
