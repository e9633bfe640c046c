/*
 * Both checks must pass: no interface that is up and not loopback, or storage in any state but
 * MEDIA_MOUNTED, such as read-only, forbids downloads.
 */
package com.dranelix.laguiwanfals;

import android.os.Environment;

/**
 * Downloads into the cache are allowed while there is a network and the external storage that
 * holds the cache is mounted.
 */
public final class CachePolicy {
  public static boolean isDownloadAllowed() {
    return NetworkChecker.isAvailable()
        && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
