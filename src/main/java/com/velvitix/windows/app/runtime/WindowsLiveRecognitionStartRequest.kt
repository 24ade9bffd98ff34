/*
 * Parameters for starting live recognition; only captureWindowId lacks a default and may be null,
 * while others default, such as four players, one deck and 15 preprocess fps.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.capture.WindowsCaptureOffsets

data class WindowsLiveRecognitionStartRequest(
    val captureWindowId: String?,
    val attemptId: String = "",
    val gameName: String = "windows",
    val gameMode: String = "standard",
    val playerCount: Int = 4,
    val deckCount: Int = 1,
    val playMode: String = "",
    val subMode: String = "",
    val customModeName: String = "",
    val cardConfig: String = "",
    val preprocessFps: Int = 15,
    val captureOffsets: WindowsCaptureOffsets = WindowsCaptureOffsets(),
)
