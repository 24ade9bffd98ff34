/*
 * Lists the six states a diagnostic segment can be in.
 */
package com.velvitix.windows.app.diagnostics

enum class WindowsDiagnosticSegmentState {
    OPEN,
    SEALED,
    UPLOADING,
    UPLOADED,
    FAILED,
    EXPIRED,
}
