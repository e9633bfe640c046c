package com.dranelix.laguiwanfals;

/** SKELETON: to be written. */
public final class CachePolicy {
  public static boolean isDownloadAllowed() { return false; }
}
