package com.cysadex.permissions;

/**
 * Told by PermissionsHelper when the permission requests it made have all been answered.
 */
public interface PermissionsRequestedInterface {
  /**
   * @param allGranted true if every permission requested was granted.
   */
  void permissionsRequested(boolean allGranted);
}
