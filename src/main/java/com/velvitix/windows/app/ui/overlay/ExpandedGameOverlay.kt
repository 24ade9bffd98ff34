/*
 * Draws the expanded overlay window: a draggable title bar with status text and action buttons,
 * above a data area. The data area shows card counts and, optionally, per-seat play records. The
 * composable keeps no state. Pinned, locked, editing and the preferences come from the caller, and
 * each button reports its new value through a callback. The data area's layout follows
 * editPreferences: hidden cards, whether history shows, the split ratio and the text scale. All
 * colours come from LocalWindowsPokerOverlayColors.
 */
package com.velvitix.windows.app.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import com.velvitix.windows.app.ui.settings.WindowsPokerOverlayPreferences

/**
 * Title bar over the remaining cards and, when history is shown, the play records. A blocked
 * screen keeps the last data under a veil with the blocked message.
 */
@Composable
internal fun ExpandedGameOverlay(
    windowScope: FrameWindowScope,
    presentation: WindowsPokerOverlayPresentation,
    canReset: Boolean,
    pinned: Boolean,
    positionLocked: Boolean,
    editing: Boolean,
    editPreferences: WindowsPokerOverlayPreferences,
    onPinnedChange: (Boolean) -> Unit,
    onPositionLockedChange: (Boolean) -> Unit,
    onEditingChange: (Boolean) -> Unit,
    onEditPreferencesChange: (WindowsPokerOverlayPreferences) -> Unit,
    onApplyEdit: () -> Unit,
    onReset: () -> Unit,
) {
    val colors = LocalWindowsPokerOverlayColors.current
    Column(modifier = Modifier.fillMaxSize()) {
        // The whole title bar is the drag area, and positionLocked is passed on to it.
        OverlayDragArea(
            windowScope,
            positionLocked,
            Modifier.fillMaxWidth().height(WindowsPokerOverlayLayout.TITLE_BAR_HEIGHT_DP.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxSize().padding(start = 12.dp, end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("扑克记牌器", color = colors.primaryText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                StatusDot(presentation.tone)
                // Blank labels are dropped before joining, so no separator dangles. For example,
                // status "Running" with a blank game label shows just "Running".
                Text(
                    text = listOf(presentation.statusLabel, presentation.gameLabel)
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    modifier = Modifier.weight(1f),
                    color = colors.secondaryText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // While the layout editor is open only its toggle stays, so nothing else changes
                // the preferences being edited.
                OverlayActionButton(if (editing) "取消" else "布局", colors.secondaryText) { onEditingChange(!editing) }
                if (!editing) {
                    if (canReset) OverlayActionButton("重置", colors.secondaryText, onReset)
                    // The button is labelled with the theme it switches to. It writes the flipped
                    // usesLightTheme value into lightTheme on a copy of editPreferences.
                    OverlayActionButton(if (editPreferences.usesLightTheme) "暗色" else "亮色", colors.secondaryText) {
                        onEditPreferencesChange(editPreferences.copy(lightTheme = !editPreferences.usesLightTheme))
                    }
                    // Pinned and locked show their state by colour, accent while on. The lock
                    // label names the action a click takes.
                    OverlayActionButton("置顶", if (pinned) colors.accent else colors.secondaryText) { onPinnedChange(!pinned) }
                    OverlayActionButton(
                        if (positionLocked) "解锁" else "锁定",
                        if (positionLocked) colors.accent else colors.secondaryText,
                    ) { onPositionLockedChange(!positionLocked) }
                    // Applying ends editing and collapses the overlay, which is what collapse does.
                    OverlayActionButton("收起", colors.secondaryText, onApplyEdit)
                }
            }
        }
        // The data area is a Box, so the blocked veil below can be stacked over the card and
        // record Row.
        Box(modifier = Modifier.fillMaxSize().background(colors.dataSurface)) {
            // A hidden set that would leave no card shows every card instead.
            val cards = presentation.cards.filterNot { it.id in editPreferences.hiddenCardIds }.ifEmpty { presentation.cards }
            Row(modifier = Modifier.fillMaxSize()) {
                if (editPreferences.showHistory) {
                    // Weights split the width left after the fixed divider. With
                    // remainingSectionRatio 0.6, cards get 60% and records 40%. The ratio must lie
                    // strictly between 0 and 1, because Compose rejects a weight that is not
                    // positive.
                    OverlayCardGrid(cards, editPreferences.textScale, Modifier.weight(editPreferences.remainingSectionRatio))
                    Box(
                        Modifier
                            .width(WindowsPokerOverlayLayout.CONTENT_DIVIDER_WIDTH_DP.dp)
                            .fillMaxHeight()
                            .background(colors.surface),
                    )
                    OverlayRecordList(presentation.records, editPreferences.textScale, Modifier.weight(1f - editPreferences.remainingSectionRatio))
                } else {
                    // Without history, the grid takes the full width.
                    OverlayCardGrid(cards, editPreferences.textScale, Modifier.weight(1f))
                }
            }
            // The veil is drawn after the Row in the same Box, so it covers the data.
            // matchParentSize keeps it to the Box's size without enlarging it.
            if (presentation.phase == WindowsPokerOverlayPhase.SCREEN_BLOCKED) {
                Column(
                    modifier = Modifier.matchParentSize().background(colors.blockedSurface),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Headline and detail come from the presentation, and the headline takes the
                    // current tone's colour.
                    Text(presentation.statusHeadline(), color = presentation.tone.toneColor(colors), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(presentation.statusDetail(), color = colors.primaryText, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * One column per card: the label above its remaining count, coloured by the card's tone.
 */
@Composable
private fun OverlayCardGrid(cards: List<WindowsPokerOverlayCard>, textScale: Float, modifier: Modifier) {
    val colors = LocalWindowsPokerOverlayColors.current
    // Each card gets an equal share of the width, so more cards make narrower columns.
    // spacedBy(1.dp) leaves one-pixel-wide gaps between them.
    Row(modifier = modifier.fillMaxHeight(), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
        cards.forEach { card ->
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // The label box and the count box split the column height equally, through their
                // weights.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f).background(colors.valueSurface),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only font sizes scale with textScale. Box sizes come from the weights.
                    Text(card.label, color = colors.primaryText, fontSize = 16.sp * textScale, fontWeight = FontWeight.Bold, maxLines = 1)
                }
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f).background(colors.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = card.count.toString(),
                        color = when (card.tone) {
                            // The when is an expression over the tone enum, so it must cover every
                            // tone. A new tone will not compile until it gets a colour here.
                            WindowsPokerOverlayCardTone.DEPLETED -> colors.zeroValueText
                            WindowsPokerOverlayCardTone.BOMB -> colors.bombText
                            WindowsPokerOverlayCardTone.NORMAL -> colors.primaryText
                        },
                        fontSize = 18.sp * textScale,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * One row per seat: its label, the number of cards it played and what they were.
 */
@Composable
private fun OverlayRecordList(records: List<WindowsPokerOverlayRecord>, textScale: Float, modifier: Modifier) {
    val colors = LocalWindowsPokerOverlayColors.current
    // Rows share the height equally, so more seats make shorter rows.
    Column(modifier = modifier.fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(1.dp)) {
        records.forEach { record ->
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f).background(colors.surface),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                /**
                 * The seat label box is fixed at 40 dp. Its text does not follow textScale, unlike
                 * the count and the detail.
                 */
                Box(
                    modifier = Modifier.width(40.dp).fillMaxHeight().background(colors.playerLabelSurface),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(record.label, color = colors.primaryText, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
                // An empty count block would read as zero, so a row without a count has none.
                Box(
                    modifier = Modifier
                        .width(36.dp)
                        .fillMaxHeight()
                        .background(if (record.count == null) colors.surface else colors.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    // Count text uses darkText to sit on the primary-coloured block.
                    Text(record.count?.toString().orEmpty(), color = colors.darkText, fontSize = 12.sp * textScale, fontWeight = FontWeight.Bold)
                }
                /**
                 * The detail takes the remaining row width and is cut to one line with an
                 * ellipsis.
                 */
                Text(
                    text = record.detail,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = colors.primaryText,
                    fontSize = 13.sp * textScale,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
