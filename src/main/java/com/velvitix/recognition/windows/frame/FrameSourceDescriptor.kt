/*
 * Identifies a frame producer by its kind and a string id.
 */
package com.velvitix.recognition.windows.frame

data class FrameSourceDescriptor(
    val kind: FrameSourceKind,
    val id: String,
)
