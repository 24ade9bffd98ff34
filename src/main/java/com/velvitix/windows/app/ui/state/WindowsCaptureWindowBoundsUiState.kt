package com.velvitix.windows.app.ui.state

/**
 * Screen bounds of a capture window, in pixels.
 */
data class WindowsCaptureWindowBoundsUiState(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
