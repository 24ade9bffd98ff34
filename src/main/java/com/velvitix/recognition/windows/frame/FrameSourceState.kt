/*
 * Lifecycle states a frame source reports from start and stop.
 */
package com.velvitix.recognition.windows.frame

enum class FrameSourceState {
    CREATED,
    STARTED,
    STOPPED,
}
