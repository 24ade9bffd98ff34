/*
 * Renders one deck-count choice as a chip, selected when its count equals the state's selected
 * deck count.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.velvitix.windows.app.ui.components.WindowsChoiceChip
import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState
import com.velvitix.windows.app.ui.state.WindowsDeckCountOption

@Composable
internal fun WindowsDeckCountOption(
    state: WindowsAiRecordUiState,
    compact: Boolean,
    onUpdateState: ((WindowsAiRecordUiState) -> WindowsAiRecordUiState) -> Unit,
    option: WindowsDeckCountOption,
    modifier: Modifier,
) {
    // The click hands the caller a transform rather than a new state, so selectDeckCount is
    // applied to whatever state the caller holds then; the chip is always enabled.
    WindowsChoiceChip(
        text = option.label,
        selected = option.count == state.selectedDeckCount,
        modifier = modifier,
        enabled = true,
        compact = compact,
        onClick = { onUpdateState { it.selectDeckCount(option.count) } },
    )
}
