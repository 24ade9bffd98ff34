/*
 * Outcome of stop: clean stop, no running session, or failed close.
 */
package com.velvitix.windows.app.runtime

enum class WindowsLiveRecognitionStopCode {
    STOPPED,
    NOT_RUNNING,
    FAILED
}
