/*
 * Classifies window-list failures: unsupported OS, unknown OS version, or unavailable capture.
 */
package com.velvitix.windows.app.runtime

public enum class WindowsCaptureWindowListErrorCode {
    UNSUPPORTED_OS,
    OS_VERSION_UNAVAILABLE,
    CAPTURE_UNAVAILABLE,
}
