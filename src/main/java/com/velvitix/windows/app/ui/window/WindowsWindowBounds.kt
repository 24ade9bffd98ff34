package com.velvitix.windows.app.ui.window

/**
 * Position and size of the main window. The defaults let the settings store read it back.
 */
data class WindowsWindowBounds(
    val x: Int = 0,
    val y: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
)
