/*
 * Reports a live recognition smoke run; only status and message are required, counts default to
 * zero, frame size and error code to null, label lists to empty.
 */
package com.velvitix.windows.app.runtime

data class WindowsLiveRecognitionSmokeResult(
    val status: WindowsLiveRecognitionSmokeStatus,
    val message: String,
    val windowId: String? = null,
    val requestedFrameCount: Int = 0,
    val processedFrameCount: Int = 0,
    val firstFrameWidth: Int? = null,
    val firstFrameHeight: Int? = null,
    val lastRecognizedCount: Int = 0,
    val lastRecognizedLabels: List<String> = emptyList(),
    val lastDisplayLabels: List<String> = emptyList(),
    val lastPostprocessErrorCode: String? = null,
)
