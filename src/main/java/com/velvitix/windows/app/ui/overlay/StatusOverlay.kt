/*
 * Builds the overlay's status-mode pieces: text and colour mappings from a presentation's phase
 * and tone, small shared widgets, and the expanded and collapsed status views. StatusOverlay and
 * CollapsedOverlay both wrap their content in OverlayDragArea, so the window can be dragged by its
 * body unless positionLocked is set. Callers own all state, and these composables only read flags
 * and forward toggles through the callbacks they are given.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope

/**
 * Phases with a fixed message use it; the others show the presentation's own labels.
 */
internal fun WindowsPokerOverlayPresentation.statusHeadline(): String = when (phase) {
    // Three phases get headline text from here, and every other phase falls through to the
    // presentation's statusLabel.
    WindowsPokerOverlayPhase.WAITING_FOR_GAME -> "等待开局"
    WindowsPokerOverlayPhase.SCREEN_BLOCKED -> blockedMessage
    WindowsPokerOverlayPhase.RESTART_REQUIRED -> "记牌已停止"
    else -> statusLabel
}

/**
 * Matches statusHeadline phase by phase, so each fixed headline gets its own fixed second line,
 * and every other phase shows gameLabel beneath statusLabel.
 */
internal fun WindowsPokerOverlayPresentation.statusDetail(): String = when (phase) {
    WindowsPokerOverlayPhase.WAITING_FOR_GAME -> "进入游戏房间后自动开始记牌"
    WindowsPokerOverlayPhase.SCREEN_BLOCKED -> "等待画面恢复后继续"
    WindowsPokerOverlayPhase.RESTART_REQUIRED -> "请返回主窗口重新开始记牌"
    else -> gameLabel
}

/**
 * The palette has no warning colour, so a warning takes the accent.
 */
internal fun WindowsPokerOverlayTone.toneColor(colors: WindowsPokerOverlayPalette): Color = when (this) {
    // Live and waiting share one colour, so the dot alone does not tell these two tones apart.
    WindowsPokerOverlayTone.LIVE, WindowsPokerOverlayTone.WAITING -> colors.live
    WindowsPokerOverlayTone.WARNING -> colors.accent
    WindowsPokerOverlayTone.ERROR -> colors.error
}

@Composable
internal fun StatusDot(tone: WindowsPokerOverlayTone) {
    // Clipping to a circle before the background makes the 10 dp square paint as a round dot.
    Box(
        modifier = Modifier
            .size(10.dp)
            .clip(CircleShape)
            .background(tone.toneColor(LocalWindowsPokerOverlayColors.current)),
    )
}

@Composable
internal fun OverlayActionButton(label: String, color: Color, onClick: () -> Unit) {
    // Order matters here. Clip comes before clickable, so the press feedback keeps the rounded
    // corners. Padding comes after clickable, so the padded area around the label also takes
    // clicks.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Drags the overlay window unless its position is locked.
 */
@Composable
internal fun OverlayDragArea(
    windowScope: FrameWindowScope,
    positionLocked: Boolean,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // A locked overlay lays out the same content in a plain Box with the same modifier, so locking
    // changes only whether a drag moves the window.
    if (positionLocked) {
        Box(modifier) { content() }
    } else {
        windowScope.WindowDraggableArea(modifier) { content() }
    }
}

@Composable
internal fun StatusOverlay(
    windowScope: FrameWindowScope,
    presentation: WindowsPokerOverlayPresentation,
    pinned: Boolean,
    positionLocked: Boolean,
    useLightTheme: Boolean,
    onPinnedChange: (Boolean) -> Unit,
    onPositionLockedChange: (Boolean) -> Unit,
    onUseLightThemeChange: (Boolean) -> Unit,
    onEditPosition: (() -> Unit)?,
    onCollapse: () -> Unit,
) {
    val colors = LocalWindowsPokerOverlayColors.current
    // Computed once, then used both to choose the background below and as the waiting flag passed
    // to the content.
    val waiting = presentation.phase == WindowsPokerOverlayPhase.WAITING_FOR_GAME
    // The waiting banner is painted with the palette's gradient, every other status on the surface.
    val background = if (waiting) {
        Modifier.background(colors.waitingBrush)
    } else {
        Modifier.background(colors.surface)
    }
    OverlayDragArea(windowScope, positionLocked, Modifier.fillMaxSize().then(background)) {
        // The content object is built with every flag and callback and invoked at once inside the
        // drag area, so it recomposes together with this function. Its onEdit may be null.
        StatusOverlayContent(
            onEdit = onEditPosition,
            waiting = waiting,
            colors = colors,
            lightTheme = useLightTheme,
            onLightThemeChange = onUseLightThemeChange,
            pinned = pinned,
            onPinnedChange = onPinnedChange,
            positionLocked = positionLocked,
            onPositionLockedChange = onPositionLockedChange,
            onCollapse = onCollapse,
            presentation = presentation,
        ).invoke()
    }
}

@Composable
internal fun CollapsedOverlay(
    windowScope: FrameWindowScope,
    presentation: WindowsPokerOverlayPresentation,
    positionLocked: Boolean,
    onExpand: () -> Unit,
) {
    val colors = LocalWindowsPokerOverlayColors.current
    // No background is set here, so the bar shows the surface painted by the box that hosts it.
    OverlayDragArea(windowScope, positionLocked, Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxSize().padding(start = 12.dp, end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusDot(presentation.tone)
            // Blank parts are dropped before joining. A blank statusLabel therefore leaves just
            // the title with no dangling separator, while a label X gives "title · X".
            Text(
                text = listOf("扑克记牌器", presentation.statusLabel).filter { it.isNotBlank() }.joinToString(" · "),
                modifier = Modifier.weight(1f),
                color = colors.primaryText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            OverlayActionButton(label = "展开", color = colors.secondaryText, onClick = onExpand)
        }
    }
}
