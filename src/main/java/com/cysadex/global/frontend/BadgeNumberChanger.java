package com.cysadex.global.frontend;

/**
 * Works out the number to show on a badge: the app icon, or a tab.
 */
public interface BadgeNumberChanger
{
  /**
   * @return the count to show; 0 shows no badge.
   */
  int getBadgeCount();
}
