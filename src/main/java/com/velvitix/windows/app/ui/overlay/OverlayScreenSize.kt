/*
 * Keeps an overlay width and height in dp, private to this file.
 */
package com.velvitix.windows.app.ui.overlay

private data class OverlayScreenSize(
    val widthDp: Int,
    val heightDp: Int,
)
