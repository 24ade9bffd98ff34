/*
 * Start attempt outcome; errorCode and session default to null when omitted.
 */
package com.velvitix.windows.app.runtime

data class WindowsLiveRecognitionStartResult(
    val code: WindowsLiveRecognitionStartCode,
    val errorCode: WindowsLiveRecognitionErrorCode? = null,
    val session: WindowsLiveRecognitionSession? = null,
)
