/*
 * Turns key presses into moves of a shared keyboard index over the filtered windows, into a
 * selection, or into a dismissal. The returned boolean tells the caller whether the event was
 * consumed.
 */
package com.velvitix.windows.app.ui.picker

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState

private fun captureWindowKeyHandler(
    filteredWindows: List<WindowsCaptureWindowUiState>,
    onDismiss: () -> Unit,
    keyboardIndex: MutableState<Int>,
    onSelect: (String) -> Unit,
): (KeyEvent) -> Boolean = { keyEvent ->
    if (keyEvent.type != KeyEventType.KeyDown) {
        // Events other than key-down return false, so a press moves the index once rather than on
        // both down and up.
        false
    } else when (keyEvent.key) {
        Key.DirectionDown -> {
            if (filteredWindows.isNotEmpty()) {
                // From -1, meaning no selection, Down goes to 0. With 3 windows, index 2 stays at
                // 2.
                keyboardIndex.value = (keyboardIndex.value + 1).coerceAtMost(filteredWindows.lastIndex)
            }
            true
        }
        Key.DirectionUp -> {
            if (filteredWindows.isNotEmpty()) {
                // With no keyboard selection, Up starts from the last window.
                val current = keyboardIndex.value.takeIf { it >= 0 } ?: filteredWindows.size
                // Index 0 stays at 0 instead of dropping to -1.
                keyboardIndex.value = (current - 1).coerceAtLeast(0)
            }
            true
        }
        Key.Enter -> {
            val selected = filteredWindows.getOrNull(keyboardIndex.value)
            if (selected != null) onSelect(selected.id)
            // Enter is consumed only when the index points at a window, so at -1 it passes
            // through.
            selected != null
        }
        Key.Escape -> {
            onDismiss()
            true
        }
        else -> false
    }
}
