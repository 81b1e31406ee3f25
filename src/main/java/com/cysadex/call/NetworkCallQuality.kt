package com.cysadex.call

/** Represents voice call quality. */
enum class NetworkCallQuality {
  /**
   * Declared from best to worst; reordering changes each value's ordinal.
   */
  OK,
  POOR,
  VERY_POOR
}
