/*
 * Collects session anomaly events, and each one stops any pending auth job and replaces the UI
 * state with the controller's handling of it.
 */
package com.velvitix.windows.app.ui

import androidx.compose.runtime.MutableState
import com.velvitix.windows.app.session.WindowsSessionAnomalyEvent
import com.velvitix.windows.app.ui.controller.WindowsDesktopUiController
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class SessionAnomalyCollector(
    private val controller: WindowsDesktopUiController,
    private val authJob: MutableState<Job?>,
    private val uiState: MutableState<WindowsDesktopUiState>,
) : FlowCollector<WindowsSessionAnomalyEvent> {
    override suspend fun emit(value: WindowsSessionAnomalyEvent) {
        // Cancel before clearing so the job reference is not dropped while the job is still
        // running.
        authJob.value?.cancel()
        authJob.value = null
        uiState.value = controller.handleSessionAnomaly(uiState.value, value)
    }
}
