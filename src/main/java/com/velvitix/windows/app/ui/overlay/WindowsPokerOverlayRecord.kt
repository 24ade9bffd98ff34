/*
 * One row of the overlay's record list; its count may be null.
 */
package com.velvitix.windows.app.ui.overlay

data class WindowsPokerOverlayRecord(
    val position: String,
    val label: String,
    val count: Int?,
    val detail: String,
)
