/*
 * Contract for showing, collapsing, destroying and querying an overlay's visibility.
 */
package com.cysadex.max.overlay.ui

interface OverlayInterface {
    fun show()
    fun collapse()
    fun destroy()
    fun isShown(): Boolean
}
