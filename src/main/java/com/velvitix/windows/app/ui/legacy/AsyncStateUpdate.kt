/*
 * Runs a suspend action on a captured state snapshot, then on the Swing event thread clears the
 * window's busy flag and installs either the result or the failure message, re-rendering in both
 * cases.
 */
package com.velvitix.windows.app.ui.legacy

import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import kotlinx.coroutines.CoroutineScope
import javax.swing.SwingUtilities

private class AsyncStateUpdate(
    private val action: suspend (WindowsDesktopUiState) -> WindowsDesktopUiState,
    private val snapshot: WindowsDesktopUiState,
    private val window: WindowsLegacyDesktopWindow,
    private val onSuccess: () -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // runCatching keeps any thrown exception, so the busy flag below is reset on failure too.
        val result = runCatching { action(snapshot) }
        SwingUtilities.invokeLater {
            window.busy.set(false)
            result.onSuccess {
                window.state = it
                window.render()
                onSuccess()
            }.onFailure { throwable ->
                window.state = window.state.copy(startMessage = throwable.message ?: "操作失败，请稍后重试")
                window.render()
            }
        }
    }
}
