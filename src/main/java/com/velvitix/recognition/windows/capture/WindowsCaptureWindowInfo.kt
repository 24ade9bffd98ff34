/*
 * Describes one window that can be captured. Construction throws IllegalArgumentException when the
 * id or title is empty or whitespace-only.
 */
package com.velvitix.recognition.windows.capture

data class WindowsCaptureWindowInfo(
    val id: String,
    val title: String,
    val processName: String?,
    val bounds: WindowsCaptureBounds,
    val capturable: Boolean
) {
    init {
        require(id.isNotBlank()) { "capture window id must not be blank" }
        require(title.isNotBlank()) { "capture window title must not be blank" }
    }
}
