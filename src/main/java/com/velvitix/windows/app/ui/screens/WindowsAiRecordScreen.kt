package com.velvitix.windows.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.windows.app.ui.picker.WindowsCapturePlaceholder
import com.velvitix.windows.app.ui.components.WindowsChoiceChip
import com.velvitix.windows.app.ui.state.WindowsAiRecordUiState
import com.velvitix.windows.app.ui.state.WindowsCaptureWindowUiState
import com.velvitix.windows.app.ui.state.WindowsRecordingState
import com.velvitix.windows.app.ui.state.WindowsUiText
import com.velvitix.windows.app.ui.state.startFailurePresentation
import com.velvitix.windows.app.ui.theme.WindowsPokerColors

/**
 * The record page: platform, play mode, player and deck counts with per-card counts, the game
 * window, and the start/stop button with help when starting failed.
 */
@Composable
fun WindowsAiRecordScreen(
    state: WindowsAiRecordUiState,
    captureWindows: List<WindowsCaptureWindowUiState>,
    selectedCaptureWindowId: String?,
    recordingState: WindowsRecordingState,
    startMessage: String?,
    startAttemptId: String?,
    startErrorCode: String?,
    startFailureDiagnostics: String,
    onUpdateState: ((WindowsAiRecordUiState) -> WindowsAiRecordUiState) -> Unit,
    onSearchSuggestions: suspend (String, String) -> List<String>,
    onBrowseCaptureWindows: () -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onContactSupport: () -> Unit,
) {
    // The open name input: its title, its suggestion type and how it adds the name.
    var nameInput by remember { mutableStateOf<Triple<String, String, (WindowsAiRecordUiState, String) -> WindowsAiRecordUiState>?>(null) }
    val addPlatform = Triple("添加游戏平台", "", WindowsAiRecordUiState::addPlatform)
    val addCustomMode = Triple("添加自定义玩法", "game_mode", WindowsAiRecordUiState::addCustomMode)
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val compact = maxWidth < 1100.dp
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            RecordSection(WindowsUiText.chooseGamePlatform, WindowsUiText.supportedGamesHint) {
                ChoiceRow(
                    values = state.gamePlatforms.map { it.name },
                    selected = state.selectedGamePlatform,
                    compact = compact,
                    onSelect = { name -> onUpdateState { it.selectPlatform(name) } },
                    onRemove = { name -> onUpdateState { it.removePlatform(name) } },
                    onAdd = { nameInput = addPlatform }.takeIf { state.allowAddGamePlatform },
                )
            }
            RecordSection(WindowsUiText.choosePlayMode) {
                // Custom play needs a name first, so with none saved the input opens.
                ChoiceRow(state.playModes.map { it.title }, state.selectedPlayMode, compact, onSelect = { mode ->
                    if (mode == WindowsAiRecordUiState.CUSTOM_MODE && state.customModes.isEmpty()) {
                        nameInput = addCustomMode
                    } else {
                        onUpdateState { it.selectPlayMode(mode) }
                    }
                })
                if (state.subModeOptions.isNotEmpty()) {
                    Text(WindowsUiText.chooseSubMode, color = WindowsPokerColors.dark6, fontSize = 14.sp)
                    ChoiceRow(state.subModeOptions, state.selectedSubMode, compact, onSelect = { subMode -> onUpdateState { it.selectSubMode(subMode) } })
                }
                if (state.selectedPlayMode == WindowsAiRecordUiState.CUSTOM_MODE) {
                    ChoiceRow(
                        values = state.customModes,
                        selected = state.selectedCustomMode,
                        compact = compact,
                        onSelect = { name -> onUpdateState { it.selectCustomMode(name) } },
                        onRemove = { name -> onUpdateState { it.removeCustomMode(name) } },
                        onAdd = { nameInput = addCustomMode },
                    )
                }
            }
            RecordSection(WindowsUiText.choosePlayerCount) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    state.playerCounts.forEach { option ->
                        WindowsPlayerCountOption(state, compact, onUpdateState, option, Modifier.weight(1f))
                    }
                }
            }
            RecordSection(WindowsUiText.chooseDeckCount) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    state.deckCounts.forEach { option ->
                        WindowsDeckCountOption(state, compact, onUpdateState, option, Modifier.weight(1f))
                    }
                }
                CardCountOverrides(state, onUpdateState)
            }
            RecordSection(WindowsUiText.chooseCaptureWindow) {
                CaptureWindowCard(captureWindows.firstOrNull { it.id == selectedCaptureWindowId }, onBrowseCaptureWindows)
            }
            val busy = recordingState == WindowsRecordingState.STARTING || recordingState == WindowsRecordingState.STOPPING
            Button(
                onClick = if (recordingState == WindowsRecordingState.RUNNING) onStopRecording else onStartRecording,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(if (compact) 56.dp else 64.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = WindowsPokerColors.primary6,
                    contentColor = WindowsPokerColors.dark0,
                    disabledContainerColor = WindowsPokerColors.primary10,
                    disabledContentColor = WindowsPokerColors.dark6,
                ),
            ) {
                WindowsAiRecordButtonLabel(
                    isBusy = busy,
                    buttonText = when (recordingState) {
                        WindowsRecordingState.RUNNING -> WindowsUiText.stopRecording
                        WindowsRecordingState.STARTING -> WindowsUiText.recordingStarting
                        WindowsRecordingState.STOPPING -> WindowsUiText.recordingStopping
                        WindowsRecordingState.IDLE, WindowsRecordingState.FAILED -> WindowsUiText.startRecording
                    },
                    compact = compact,
                )
            }
            if (startErrorCode != null) {
                StartFailureHelp(
                    errorCode = startErrorCode,
                    startMessage = startMessage,
                    startAttemptId = startAttemptId,
                    diagnostics = startFailureDiagnostics,
                    onReselectWindow = onBrowseCaptureWindows,
                    onRetry = onStartRecording,
                    onContactSupport = onContactSupport,
                )
            } else if (!startMessage.isNullOrBlank()) {
                Text(startMessage, color = WindowsPokerColors.primary6, fontSize = 14.sp)
            }
        }
    }
    nameInput?.let { (title, searchType, add) ->
        SuggestionInputDialog(
            title = title,
            searchType = searchType,
            maxLength = WindowsAiRecordUiState.MAX_NAME_LENGTH,
            onSearchSuggestions = onSearchSuggestions,
            onConfirm = { value -> onUpdateState { add(it, value) } },
            onDismiss = { nameInput = null },
        )
    }
}

@Composable
private fun RecordSection(title: String, hint: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = WindowsPokerColors.dark1,
        border = BorderStroke(1.dp, WindowsPokerColors.dark3),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(title, color = WindowsPokerColors.dark10, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                hint?.let { Text(it, color = WindowsPokerColors.primary6, fontSize = 13.sp) }
            }
            content()
        }
    }
}

/**
 * One chip per value, with a remove button beside each when onRemove is given and an add chip
 * last when onAdd is.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceRow(
    values: List<String>,
    selected: String,
    compact: Boolean,
    onSelect: (String) -> Unit,
    onRemove: ((String) -> Unit)? = null,
    onAdd: (() -> Unit)? = null,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        values.forEach { value ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                WindowsChoiceChip(text = value, selected = value == selected, compact = compact, onClick = { onSelect(value) })
                if (onRemove != null) {
                    TextButton(onClick = { onRemove(value) }) { Text("×", color = WindowsPokerColors.dark5, fontSize = 16.sp) }
                }
            }
        }
        if (onAdd != null) {
            WindowsChoiceChip(text = "+ ${WindowsUiText.add}", selected = false, compact = compact, onClick = onAdd)
        }
    }
}

/**
 * One cell per card with minus and plus; the state keeps each count within its range and ignores
 * edits while no game mode is in effect.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CardCountOverrides(
    state: WindowsAiRecordUiState,
    onUpdateState: ((WindowsAiRecordUiState) -> WindowsAiRecordUiState) -> Unit,
) {
    val counts = state.currentCardCounts
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        state.cardOrder.forEach { card ->
            val count = counts[card] ?: 0
            Surface(shape = RoundedCornerShape(6.dp), color = WindowsPokerColors.dark2, border = BorderStroke(1.dp, WindowsPokerColors.dark3)) {
                Column(modifier = Modifier.width(78.dp).padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(cardDisplayName(card), color = WindowsPokerColors.dark10, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CountStep("−") { onUpdateState { it.updateCardCount(card, count - 1) } }
                        Text("$count", color = WindowsPokerColors.primary6, fontSize = 14.sp, modifier = Modifier.width(26.dp), maxLines = 1)
                        CountStep("+") { onUpdateState { it.updateCardCount(card, count + 1) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun CountStep(label: String, onClick: () -> Unit) {
    Box(modifier = Modifier.size(24.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, color = WindowsPokerColors.dark7, fontSize = 16.sp)
    }
}

/**
 * Keys other than these four are shown unchanged.
 */
private fun cardDisplayName(card: String): String = when (card) {
    "D" -> "大王"
    "X" -> "小王"
    "E" -> "鹰"
    "L" -> "龙"
    else -> card
}

/**
 * The whole card opens the window picker, as its button does.
 */
@Composable
private fun CaptureWindowCard(selected: WindowsCaptureWindowUiState?, onBrowseCaptureWindows: () -> Unit) {
    val preview = remember(selected?.thumbnailPng) { decodePngBitmap(selected?.thumbnailPng) }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onBrowseCaptureWindows),
        shape = RoundedCornerShape(8.dp),
        color = WindowsPokerColors.dark2,
        border = BorderStroke(1.dp, WindowsPokerColors.dark3),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Box(modifier = Modifier.size(220.dp, 124.dp).background(WindowsPokerColors.dark0), contentAlignment = Alignment.Center) {
                if (preview != null) {
                    Image(preview, contentDescription = selected?.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                } else {
                    Text("暂无窗口预览", color = WindowsPokerColors.dark5, fontSize = 13.sp)
                }
            }
            if (selected == null) {
                Box(modifier = Modifier.weight(1f)) {
                    WindowsCapturePlaceholder(title = WindowsUiText.captureWindowPlaceholder, subtitle = "点击此处选择游戏窗口")
                }
            } else {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        selected.title.ifBlank { selected.displayName },
                        color = WindowsPokerColors.dark10,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(selected.processName.orEmpty(), color = WindowsPokerColors.dark5, fontSize = 13.sp)
                }
            }
            Button(onClick = onBrowseCaptureWindows) {
                Text(if (selected == null) WindowsUiText.captureWindowChoose else WindowsUiText.captureWindowChange)
            }
        }
    }
}

@Composable
private fun StartFailureHelp(
    errorCode: String,
    startMessage: String?,
    startAttemptId: String?,
    diagnostics: String,
    onReselectWindow: () -> Unit,
    onRetry: () -> Unit,
    onContactSupport: () -> Unit,
) {
    val presentation = startFailurePresentation(errorCode)
    val clipboard = LocalClipboardManager.current
    // Keyed on the attempt, so a new failure shows the copy hint again.
    var copied by remember(startAttemptId) { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = WindowsPokerColors.dark1,
        border = BorderStroke(1.dp, WindowsPokerColors.danger6),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(WindowsUiText.startFailureTitle, color = WindowsPokerColors.danger6, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            startMessage?.takeIf(String::isNotBlank)?.let { Text(it, color = WindowsPokerColors.dark10, fontSize = 14.sp) }
            Text(presentation.helpText, color = WindowsPokerColors.dark7, fontSize = 14.sp)
            startAttemptId?.takeIf(String::isNotBlank)?.let {
                Text("${WindowsUiText.issueReference}：$it", color = WindowsPokerColors.dark6, fontSize = 13.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                if (presentation.canRetryAfterShowingWindow) {
                    Button(onClick = onRetry) { Text(WindowsUiText.showGameAndRetry) }
                }
                if (presentation.canReselectWindow) {
                    OutlinedButton(onClick = onReselectWindow) { Text(WindowsUiText.reselectWindow) }
                }
                OutlinedButton(onClick = {
                    clipboard.setText(AnnotatedString(diagnostics))
                    copied = true
                }) { Text(WindowsUiText.copyErrorDetails) }
                TextButton(onClick = onContactSupport) { Text(WindowsUiText.contactService, color = WindowsPokerColors.primary6) }
            }
            Text(
                if (copied) WindowsUiText.errorDetailsCopied else WindowsUiText.errorDetailsCopyHint,
                color = WindowsPokerColors.dark5,
                fontSize = 12.sp,
            )
        }
    }
}
