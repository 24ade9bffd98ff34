/*
 * Stop input whose reason reaches session close, diagnostics and the stop event.
 */
package com.velvitix.windows.app.runtime

data class WindowsLiveRecognitionStopRequest(
    val reason: String = "user_requested"
)
