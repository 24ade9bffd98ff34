/*
 * Converts a UI state into a live recognition start request through the controller, then passes it
 * to the injected prepare function.
 */
package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.runtime.WindowsLiveRecognitionStartRequest
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState

internal class WindowsRecognitionPreloader(
    private val prepare: suspend (WindowsLiveRecognitionStartRequest) -> Unit,
    private val controller: WindowsDesktopUiController,
    private val current: WindowsDesktopUiState,
) {
    suspend operator fun invoke() {
        // Uses the state given at construction, not one read when called.
        prepare(controller.toLiveRecognitionStartRequest(current))
    }
}
