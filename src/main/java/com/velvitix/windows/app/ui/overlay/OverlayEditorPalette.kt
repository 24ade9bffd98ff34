/*
 * Renders the layout editor's controls: four sliders, a history checkbox, the game-frame alignment
 * preview and an action row. It holds no state of its own. Every control reads the draft passed in
 * as preferences and reports a changed copy through onDraftChange, so the caller decides what is
 * stored and recomposes the palette with it. The undo, defaults and done buttons only forward to
 * the caller's callbacks.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvitix.windows.app.runtime.WindowsCaptureWindowOption
import com.velvitix.windows.app.ui.settings.WindowsPokerOverlayPreferences
import com.velvitix.windows.app.ui.state.WindowsUiText
import kotlin.math.roundToInt

/**
 * Edits the overlay's size, section ratio, text size, history and game-frame alignment in the
 * draft. Undo appears once the draft differs from the preferences in effect.
 */
@Composable
internal fun OverlayEditorPalette(
    capturePreview: WindowsCaptureWindowOption?,
    captureAlignmentExpanded: Boolean,
    onCaptureAlignmentExpandedChange: (Boolean) -> Unit,
    preferences: WindowsPokerOverlayPreferences,
    effectivePreferences: WindowsPokerOverlayPreferences,
    onDraftChange: (WindowsPokerOverlayPreferences) -> Unit,
    onResetToSnapshot: () -> Unit,
    onResetToDefaults: () -> Unit,
    onCommit: () -> Unit,
) {
    val colors = LocalWindowsPokerOverlayColors.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(WindowsUiText.adjustWindow, color = colors.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The label shows the draft's current value, and the slider's float is rounded back to
        // whole dp, so a drag to 412.6 stores 413.
        PaletteSlider(
            "宽度 ${preferences.widthDp} dp",
            preferences.widthDp.toFloat(),
            WindowsPokerOverlayPreferences.MIN_WIDTH_DP.toFloat()..WindowsPokerOverlayPreferences.MAX_WIDTH_DP.toFloat(),
        ) { onDraftChange(preferences.copy(widthDp = it.roundToInt())) }
        PaletteSlider(
            "高度 ${preferences.heightDp} dp",
            preferences.heightDp.toFloat(),
            WindowsPokerOverlayPreferences.MIN_HEIGHT_DP.toFloat()..WindowsPokerOverlayPreferences.MAX_HEIGHT_DP.toFloat(),
        ) { onDraftChange(preferences.copy(heightDp = it.roundToInt())) }
        // The ratio is stored as the raw slider fraction and rounded only for the label, so 0.357
        // shows as 36% but stays 0.357 in the draft.
        PaletteSlider(
            "剩余牌区域 ${(preferences.remainingSectionRatio * 100).roundToInt()}%",
            preferences.remainingSectionRatio,
            WindowsPokerOverlayPreferences.MIN_REMAINING_RATIO..WindowsPokerOverlayPreferences.MAX_REMAINING_RATIO,
        ) { onDraftChange(preferences.copy(remainingSectionRatio = it)) }
        PaletteSlider(
            "字号 ${(preferences.textScale * 100).roundToInt()}%",
            preferences.textScale,
            WindowsPokerOverlayPreferences.MIN_TEXT_SCALE..WindowsPokerOverlayPreferences.MAX_TEXT_SCALE,
        ) { onDraftChange(preferences.copy(textScale = it)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = preferences.showHistory, onCheckedChange = { onDraftChange(preferences.copy(showHistory = it)) })
            Text("显示出牌记录", color = colors.primaryText, fontSize = 13.sp)
        }
        // Offsets are read from effectiveCaptureOffsets but written back through
        // withCaptureOffsets rather than through copy.
        WindowsCaptureOffsetPreview(
            preview = capturePreview,
            offsets = preferences.effectiveCaptureOffsets,
            expanded = captureAlignmentExpanded,
            onExpandedChange = onCaptureAlignmentExpandedChange,
            onOffsetChange = { onDraftChange(preferences.withCaptureOffsets(it)) },
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Compared with !=, so undo shows as soon as the draft differs from
            // effectivePreferences and hides again once the values match, for example after a
            // reset.
            if (preferences != effectivePreferences) {
                OverlayActionButton("撤销修改", colors.secondaryText, onResetToSnapshot)
            }
            OverlayActionButton("恢复默认", colors.secondaryText, onResetToDefaults)
            // The weighted spacer takes the leftover width, pushing the done button to the row's
            // right end.
            Spacer(Modifier.weight(1f))
            Button(onClick = onCommit) { Text("完成") }
        }
    }
}

@Composable
private fun PaletteSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = LocalWindowsPokerOverlayColors.current.primaryText, fontSize = 12.sp, modifier = Modifier.width(120.dp))
        // Only the thumb position is clamped, so a stored value outside the range draws at the
        // nearest end. The value itself stays unchanged until the user drags, and onChange then
        // receives only values inside the range.
        Slider(value = value.coerceIn(range), onValueChange = onChange, valueRange = range, modifier = Modifier.weight(1f))
    }
}
