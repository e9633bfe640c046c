/*
 * Its one constant, STREAM, is the only mode code can pick.
 */
package com.dranelix.laguiwanfals;

/**
 * How tracks reach the player. Tracks are streamed from where they are.
 */
public enum PlaybackMode {
  STREAM
}
