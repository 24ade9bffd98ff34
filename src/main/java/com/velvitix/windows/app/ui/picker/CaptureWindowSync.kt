/*
 * Points the keyboard index at the selected window's position in the filtered list. It is set to
 * -1 when that window is missing or nothing is selected, which the key handler reads as no
 * selection.
 */
package com.velvitix.windows.app.ui.picker

import androidx.compose.runtime.MutableState
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState

private suspend fun syncCaptureWindowKeyboardIndex(
    filteredWindows: List<WindowsCaptureWindowUiState>,
    selectedWindowId: String?,
    keyboardIndex: MutableState<Int>,
) {
    val index = filteredWindows.indexOfFirst { it.id == selectedWindowId }
    keyboardIndex.value = index
}
