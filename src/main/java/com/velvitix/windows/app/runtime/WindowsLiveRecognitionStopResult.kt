/*
 * Stop outcome: code, error code for NOT_RUNNING or FAILED, and the current session snapshot.
 */
package com.velvitix.windows.app.runtime

data class WindowsLiveRecognitionStopResult(
    val code: WindowsLiveRecognitionStopCode,
    val errorCode: WindowsLiveRecognitionErrorCode? = null,
    val snapshot: WindowsLiveRecognitionSessionSnapshot = WindowsLiveRecognitionSessionSnapshot.idle()
)
