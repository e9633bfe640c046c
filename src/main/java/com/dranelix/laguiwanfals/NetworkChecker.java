/*
 * Walks the network interfaces and returns true at the first one that is up and not loopback; no
 * interfaces, or a SocketException, gives false.
 */
package com.dranelix.laguiwanfals;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: some interface other than loopback is up.
 */
public final class NetworkChecker {
  public static boolean isAvailable() {
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      // getNetworkInterfaces may return null when there are none, hence the null check.
      while (interfaces != null && interfaces.hasMoreElements()) {
        NetworkInterface networkInterface = interfaces.nextElement();
        if (networkInterface.isUp() && !networkInterface.isLoopback()) {
          return true;
        }
      }
    } catch (SocketException e) {
      return false;
    }
    return false;
  }
}
