/*
 * Three outcomes a smoke run can report in its result status.
 */
package com.velvitix.windows.app.runtime

enum class WindowsLiveRecognitionSmokeStatus {
    PROCESSED,
    SKIPPED,
    FAILED,
}
