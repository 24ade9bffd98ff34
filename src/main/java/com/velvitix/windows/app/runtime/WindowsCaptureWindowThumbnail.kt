/*
 * PNG preview with its own size; the source size defaults to the thumbnail size.
 */
package com.velvitix.windows.app.runtime

public data class WindowsCaptureWindowThumbnail(
    val pngBytes: ByteArray,
    val width: Int,
    val height: Int,
    val sourceWidth: Int = width,
    val sourceHeight: Int = height,
)
