/*
 * Renders the full-screen window picker panel. It wraps WindowsCaptureWindowBrowserContent in a
 * focusable Surface and sends key events to WindowsCaptureWindowBrowserKeyHandler before any child
 * sees them. The keyboardIndex state goes to both the handler and the content, so a highlight
 * moved by keys and one shown in the list stay the same value.
 */
package com.velvitix.windows.app.ui.picker

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import com.velvitix.windows.app.ui.theme.WindowsPokerColors

/**
 * The two MutableState parameters are created outside this class, so writes made here are visible
 * to whoever passed them in.
 */
private class WindowsCaptureWindowBrowserPanel(
    private val focusRequester: FocusRequester,
    private val filteredWindows: List<WindowsCaptureWindowUiState>,
    private val selectedWindowId: String?,
    private val windows: List<WindowsCaptureWindowUiState>,
    private val searchQuery: MutableState<String>,
    private val loading: Boolean,
    private val errorMessage: String?,
    private val keyboardIndex: MutableState<Int>,
    private val onSelect: (String) -> Unit,
    private val onRefresh: () -> Unit,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Keyed on the filtered list and both callbacks, so a new list rebuilds the handler
        // instead of leaving it with a stale copy; keyboardIndex is read through its state holder,
        // so it needs no key.
        val keyHandler: (KeyEvent) -> Boolean = remember(filteredWindows, onSelect, onDismiss) {
            { event: KeyEvent ->
                WindowsCaptureWindowBrowserKeyHandler(
                    event = event,
                    filteredWindows = filteredWindows,
                    onDismiss = onDismiss,
                    keyboardIndex = keyboardIndex,
                    onSelect = onSelect
                )
            }
        }

        // The focusRequester is attached ahead of focusable so a caller holding it can focus this
        // Surface; preview key events reach the handler only while focus is here or in a child,
        // and a true result consumes the key before children get it.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .focusable()
                .onPreviewKeyEvent(keyHandler),
            color = WindowsPokerColors.dark0
        ) {
            WindowsCaptureWindowBrowserContent(
                selectedWindowId = selectedWindowId,
                windows = windows,
                searchQuery = searchQuery,
                filteredWindows = filteredWindows,
                loading = loading,
                errorMessage = errorMessage,
                keyboardIndex = keyboardIndex,
                onSelect = onSelect,
                onRefresh = onRefresh,
                onDismiss = onDismiss
            )
        }
    }
}
