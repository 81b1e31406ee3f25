package com.cysadex.util.frontend;

/**
 * Implemented by screens that lock themselves while the proximity sensor is covered, rather than
 * letting the system turn the screen off.
 */
public interface CustomProximityInterface {
  /**
   * @param isLocked true while the sensor is covered and the screen must ignore touches.
   */
  void respectCustomProximityLock(boolean isLocked);
}
