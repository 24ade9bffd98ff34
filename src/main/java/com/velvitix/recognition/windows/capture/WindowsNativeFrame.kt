/*
 * Holds one captured frame's RGBA pixels with its size, stride and timestamps.
 */
package com.velvitix.recognition.windows.capture

data class WindowsNativeFrame(
    val width: Int,
    val height: Int,
    val rowStride: Int,
    val rgbaBytes: ByteArray,
    val timestampMs: Long,
    val captureTimestampQpc100ns: Long = 0L,
)
