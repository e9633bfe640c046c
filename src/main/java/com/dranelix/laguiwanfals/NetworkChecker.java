package com.dranelix.laguiwanfals;

/** SKELETON: to be written. */
public final class NetworkChecker {
  public static boolean isAvailable() { return false; }
}
