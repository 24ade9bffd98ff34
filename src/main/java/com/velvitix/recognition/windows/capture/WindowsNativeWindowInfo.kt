/*
 * Immutable snapshot of one native window's identity, title, process, position, size and
 * capturability.
 */
package com.velvitix.recognition.windows.capture

internal data class WindowsNativeWindowInfo(
    val id: String,
    val title: String,
    val processName: String?,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
    val capturable: Boolean,
)
