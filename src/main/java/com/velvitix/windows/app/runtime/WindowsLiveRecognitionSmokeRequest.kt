/*
 * Holds a smoke run's window choice and frame budget, which defaults to ten frames.
 */
package com.velvitix.windows.app.runtime

data class WindowsLiveRecognitionSmokeRequest(
    val firstCapturable: Boolean,
    val windowId: String?,
    val frameCount: Int = 10,
)
