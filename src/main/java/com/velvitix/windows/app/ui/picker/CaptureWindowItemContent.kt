/*
 * Builds the grid item lambda that draws one card per index, marking a card selected when its id
 * matches selectedWindowId and keyboard-highlighted when its index equals keyboardIndex.
 */
package com.velvitix.windows.app.ui.picker

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState

/**
 * The click handler is remembered with onSelect and the window as keys, so a card keeps the same
 * lambda across recompositions while both stay equal.
 */
private fun captureWindowItemContent(
    items: List<WindowsCaptureWindowUiState>,
    selectedWindowId: String?,
    onSelect: (String) -> Unit,
    keyboardIndex: MutableState<Int>,
): @Composable LazyGridItemScope.(index: Int) -> Unit = { index ->
    val captureWindow = items[index]
    CaptureWindowCard(
        window = captureWindow,
        isSelected = captureWindow.id == selectedWindowId,
        isKeyboardSelected = index == keyboardIndex.value,
        onClick = remember(onSelect, captureWindow) { { onSelect(captureWindow.id) } },
    )
}
