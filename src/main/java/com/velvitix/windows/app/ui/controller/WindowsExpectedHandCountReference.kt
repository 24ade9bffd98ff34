/*
 * Suspend callable that passes a live recognition start request to the bootstrap and returns its
 * expected hand count unchanged.
 */
package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.bootstrap.WindowsAppBootstrap
import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartRequest

internal class WindowsExpectedHandCountReference(
    private val bootstrap: WindowsAppBootstrap,
) {
    suspend operator fun invoke(request: WindowsLiveRecognitionStartRequest) = bootstrap.expectedHandCount(request)
}
