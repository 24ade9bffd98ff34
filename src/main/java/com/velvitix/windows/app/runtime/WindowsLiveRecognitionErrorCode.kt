/*
 * Lists eighteen codes that describe why starting, capturing, inference or stopping failed; the
 * enum holds only the names and no messages.
 */
package com.velvitix.windows.app.runtime

enum class WindowsLiveRecognitionErrorCode {
    UNSUPPORTED_OS,
    OS_VERSION_UNAVAILABLE,
    CAPTURE_BACKEND_UNAVAILABLE,
    WINDOW_ENUMERATION_FAILED,
    WINDOW_NOT_SELECTED,
    WINDOW_NOT_FOUND,
    WINDOW_NOT_CAPTURABLE,
    WINDOW_OCCLUDED,
    WINDOW_MINIMIZED,
    WGC_UNSUPPORTED,
    NATIVE_LIBRARY_MISSING,
    CAPTURE_START_FAILED,
    FRAME_TIMEOUT,
    MODEL_LOAD_FAILED,
    PIPELINE_FAILED,
    ALREADY_RUNNING,
    NOT_RUNNING,
    STOP_FAILED,
}
