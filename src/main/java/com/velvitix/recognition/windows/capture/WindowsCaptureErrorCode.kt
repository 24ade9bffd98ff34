/*
 * Lists the failure kinds a WindowsCaptureException carries, so callers can branch on the code
 * instead of parsing the message text.
 */
package com.velvitix.recognition.windows.capture

enum class WindowsCaptureErrorCode {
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
    CAPTURE_DEVICE_LOST,
    FRAME_TIMEOUT,
    MODEL_LOAD_FAILED,
    PIPELINE_FAILED,
    ALREADY_RUNNING,
}
