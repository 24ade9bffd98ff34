/*
 * Enumerates the categories of frame producer a descriptor can name.
 */
package com.velvitix.recognition.windows.frame

enum class FrameSourceKind {
    REPLAY,
    WINDOWS_CAPTURE,
    SYNTHETIC,
}
