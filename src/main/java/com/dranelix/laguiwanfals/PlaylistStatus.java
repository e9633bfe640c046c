/*
 * Names each stage of loading, expanding and saving a playlist, with its outcomes, plus UNKNOWN,
 * FRESH and STALE.
 */
package com.dranelix.laguiwanfals;

/**
 * The playlist manager's status, kept in its shared preferences and sent as the STATUS extra of its
 * broadcasts.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
