/*
 * Persists the overlay handle's screen position and an enabled flag through KeyValueStore,
 * returning caller-supplied defaults for unsaved coordinates and true for an unsaved flag.
 */
package com.cysadex.max.common

class AppDataRepository {
    fun getOverlayPositionX(defaultX: Int): Int = KeyValueStore.getInt(OVERLAY_X_KEY, defaultX)

    fun getOverlayPositionY(defaultY: Int): Int = KeyValueStore.getInt(OVERLAY_Y_KEY, defaultY)

    /**
     * X and y are two separate writes, so they are not stored atomically.
     */
    fun setOverlayPosition(x: Int, y: Int) {
        KeyValueStore.putInt(OVERLAY_X_KEY, x)
        KeyValueStore.putInt(OVERLAY_Y_KEY, y)
    }

    var isOverlayEnabled: Boolean
        get() = KeyValueStore.getBoolean(OVERLAY_ENABLED_KEY, true)
        set(isEnabled) = KeyValueStore.putBoolean(OVERLAY_ENABLED_KEY, isEnabled)
}

private const val OVERLAY_X_KEY = "OVERLAY_HANDLE_X"

private const val OVERLAY_Y_KEY = "OVERLAY_HANDLE_Y"

private const val OVERLAY_ENABLED_KEY = "OVERLAY_ENABLED"
