package com.velvitix.windows.app.ui.controller

import com.velvitix.windows.app.runtime.WindowsCaptureWindowListPort
import com.velvitix.windows.app.runtime.WindowsCaptureWindowPreviewListPort
import com.velvitix.windows.app.ui.settings.WindowsUiSettingsStore
import com.velvitix.windows.app.ui.state.WindowsDesktopUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WindowsDesktopUiController(
    private val uiSettingsStore: WindowsUiSettingsStore,
    private val captureWindowListPort: WindowsCaptureWindowListPort
) {
    suspend fun refreshCaptureWindowPreviews(current: WindowsDesktopUiState): WindowsDesktopUiState {
        // Window enumeration with previews runs on the IO dispatcher, off the caller's thread.
        val captureState = withContext(Dispatchers.IO) {
            loadCaptureWindows(
                preferredWindowId = current.selectedCaptureWindowId,
                includePreviews = true
            )
        }
        return applyCaptureWindowState(current, captureState)
    }

    suspend fun refreshSelectedCaptureWindowPreview(current: WindowsDesktopUiState): WindowsDesktopUiState {
        val selectedId = current.selectedCaptureWindowId ?: return current
        val selected = current.captureWindows.firstOrNull { it.id == selectedId } ?: return current
        // An already loaded thumbnail is kept, so repeated calls do no extra IO.
        if (selected.thumbnailPng != null) return current

        // A port that is not a WindowsCaptureWindowPreviewListPort cannot load previews, so it
        // yields null and the state is returned unchanged, as it is when the port finds nothing.
        val updatedOption = withContext(Dispatchers.IO) {
            (captureWindowListPort as? WindowsCaptureWindowPreviewListPort)
                ?.loadCaptureWindowPreview(selectedId)
        } ?: return current
        // Only the selected entry is replaced, so list order and other entries are kept.
        return current.copy(
            captureWindows = current.captureWindows.map { window ->
                if (window.id == selectedId) updatedOption.toUiState() else window
            }
        )
    }

    private fun applyCaptureWindowState(
        current: WindowsDesktopUiState,
        captureState: CaptureWindowState
    ): WindowsDesktopUiState {
        // The resulting selection is saved with the current record settings before the new state
        // is returned.
        uiSettingsStore.save(
            current.aiRecordState.toSettings().copy(
                selectedCaptureWindowId = captureState.selectedId
            )
        )
        // Capture results tied to the previous window selection are cleared.
        return current.copy(
            captureWindows = captureState.windows,
            selectedCaptureWindowId = captureState.selectedId,
            captureWindowErrorMessage = captureState.errorMessage,
            lastCapturePreviewPng = null,
            lastCaptureMessage = null,
            recognitionResult = null,
            recognitionErrorMessage = null
        )
    }

}
