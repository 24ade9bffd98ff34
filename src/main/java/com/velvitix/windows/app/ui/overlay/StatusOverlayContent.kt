/*
 * Renders a one-row status strip for an overlay: a tone-coloured dot, a headline and a detail line
 * from the presentation, then a set of action buttons. The class is itself a composable lambda, so
 * the caller builds it with the current state and callbacks and invokes it inside composition. It
 * keeps no state. Each toggle sends the negated current value to its callback, and the label or
 * colour changes only when the owner passes the new value into a fresh instance. While waiting is
 * true, every text and button uses the dark text colour, which overrides tone and accent colours.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class StatusOverlayContent(
    private val onEdit: (() -> Unit)?,
    private val waiting: Boolean,
    private val colors: WindowsPokerOverlayPalette,
    private val lightTheme: Boolean,
    private val onLightThemeChange: (Boolean) -> Unit,
    private val pinned: Boolean,
    private val onPinnedChange: (Boolean) -> Unit,
    private val positionLocked: Boolean,
    private val onPositionLockedChange: (Boolean) -> Unit,
    private val onCollapse: () -> Unit,
    private val presentation: WindowsPokerOverlayPresentation,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 44 dp slot keeps the text column starting at the same x position whatever
            // the dot draws.
            Box(
                modifier = Modifier.width(44.dp),
                contentAlignment = Alignment.Center,
            ) {
                StatusDot(tone = presentation.tone)
            }
            // weight(1f) gives the column whatever width the dot slot and buttons leave, so a long
            // detail line is cut off with an ellipsis instead of pushing the buttons out of the
            // row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The headline is limited to one line with no overflow setting, so extra text is
                // clipped rather than ellipsized.
                Text(
                    text = presentation.statusHeadline(),
                    color = if (waiting) colors.darkText else presentation.tone.toneColor(colors),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Text(
                    text = presentation.statusDetail(),
                    color = if (waiting) colors.darkText else colors.primaryText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A null callback removes the edit button entirely instead of showing it disabled.
            if (onEdit != null) {
                OverlayActionButton(
                    label = "编辑",
                    color = if (waiting) colors.darkText else colors.secondaryText,
                    onClick = onEdit,
                )
            }
            // The label names the theme a tap switches to. When lightTheme is true, the button
            // offers the dark theme and a tap sends false.
            OverlayActionButton(
                label = if (lightTheme) "暗色" else "亮色",
                color = if (waiting) colors.darkText else colors.secondaryText,
                onClick = { onLightThemeChange(!lightTheme) },
            )
            // The label never changes, so the accent colour is the only sign that pinning is on.
            OverlayActionButton(
                label = "置顶",
                color = if (waiting) colors.darkText else if (pinned) colors.accent else colors.secondaryText,
                onClick = { onPinnedChange(!pinned) },
            )
            // As with the theme button, the label names the action a tap performs rather than the
            // current state.
            OverlayActionButton(
                label = if (positionLocked) "解锁" else "锁定",
                color = if (waiting) colors.darkText else if (positionLocked) colors.accent else colors.secondaryText,
                onClick = { onPositionLockedChange(!positionLocked) },
            )
            OverlayActionButton(
                label = "收起",
                color = if (waiting) colors.darkText else colors.secondaryText,
                onClick = onCollapse,
            )
        }
    }
}
