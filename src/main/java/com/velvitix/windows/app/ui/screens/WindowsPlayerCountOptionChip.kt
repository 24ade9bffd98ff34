/*
 * Renders one player-count choice as a chip, selected when its count equals the state's selected
 * player count.
 */
package com.velvitix.windows.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.velvitix.windows.app.ui.components.WindowsPlayerCountChip
import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState
import com.velvitix.windows.app.ui.state.WindowsPlayerCountOption

@Composable
internal fun WindowsPlayerCountOption(
    state: WindowsAiRecordUiState,
    compact: Boolean,
    onUpdateState: ((WindowsAiRecordUiState) -> WindowsAiRecordUiState) -> Unit,
    option: WindowsPlayerCountOption,
    modifier: Modifier,
) {
    // Unlike the deck chip, this one shows the option's badge and takes no enabled flag; the click
    // gives the caller a transform applying selectPlayerCount to its current state.
    WindowsPlayerCountChip(
        text = option.label,
        selected = option.count == state.selectedPlayerCount,
        badge = option.badge,
        modifier = modifier,
        compact = compact,
        onClick = { onUpdateState { it.selectPlayerCount(option.count) } },
    )
}
