/*
 * Names pixel layouts and how many bytes each pixel occupies.
 */
package com.velvitix.recognition.windows.frame

enum class FramePixelFormat(val bytesPerPixel: Int) {
    RGBA8888(4),
}
