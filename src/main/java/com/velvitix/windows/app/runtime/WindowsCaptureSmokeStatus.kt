/*
 * Lists the outcomes a capture smoke run can report: captured, skipped or failed.
 */
package com.velvitix.windows.app.runtime

public enum class WindowsCaptureSmokeStatus {
    CAPTURED,
    SKIPPED,
    FAILED,
}
