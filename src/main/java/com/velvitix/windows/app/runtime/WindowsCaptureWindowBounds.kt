package com.velvitix.windows.app.runtime

/**
 * Screen bounds of a capture window as the capture backend lists them.
 */
public data class WindowsCaptureWindowBounds(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
