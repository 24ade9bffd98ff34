/*
 * Describes one capturable window by id, title and display name; thumbnail and bounds default to
 * null.
 */
package com.velvitix.windows.app.runtime

public data class WindowsCaptureWindowOption(
    val id: String,
    val title: String,
    val processName: String?,
    val displayName: String,
    val thumbnail: WindowsCaptureWindowThumbnail? = null,
    val bounds: WindowsCaptureWindowBounds? = null,
)
