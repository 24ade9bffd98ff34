/*
 * Three outcomes of starting live recognition, including a separate already-running case.
 */
package com.velvitix.windows.app.runtime

enum class WindowsLiveRecognitionStartCode {
    RUNNING,
    FAILED,
    ALREADY_RUNNING,
}
