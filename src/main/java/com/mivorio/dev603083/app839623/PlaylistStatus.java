package com.mivorio.dev603083.app839623;

/**
 * The state of a playlist manager's job. The managers store it by name() in their preferences
 * and read it back with valueOf(), so renaming a constant breaks stored values.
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
  CANCELLED_EXPANDING,
  ERROR_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
