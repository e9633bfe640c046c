/*
 * One callback per change, naming the entry's key and its new status.
 */
package com.dranelix.laguiwanfals;

/**
 * Hears each change of an AudioCacheMap entry's status.
 */
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.Status status);
}
