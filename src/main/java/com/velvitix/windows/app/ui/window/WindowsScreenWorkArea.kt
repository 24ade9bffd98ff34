package com.velvitix.windows.app.ui.window

/**
 * The usable part of one screen, without taskbars, in screen pixels.
 */
data class WindowsScreenWorkArea(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
